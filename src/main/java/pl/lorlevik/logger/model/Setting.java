package pl.lorlevik.logger.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Ustawienie klucz-wartość; wartość może być dużym JSON-em (źródła danych, schemat synoptyczny).
 */
@Entity
@Table(name = "settings")
public class Setting {

    @Id
    @Column(name = "key", length = 255)
    private String key;

    @Column(name = "value", length = 1048576)
    private String value;

    /**
     * No-argument constructor required by JPA.
     */
    public Setting() {
    }

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() { return value; }
}
