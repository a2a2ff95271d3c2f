/*
 * Spring Data JPA store of Setting rows keyed by a String name.
 */
package pl.lorlevik.logger.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.lorlevik.logger.model.Setting;

public interface SettingRepository extends JpaRepository<Setting, String> {
}
