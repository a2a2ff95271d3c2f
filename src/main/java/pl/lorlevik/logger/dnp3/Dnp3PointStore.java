/*
 * Holds the latest value per DNP3 point in a concurrent map that read callbacks write and
 * snapshot() reads.
 */
package pl.lorlevik.logger.dnp3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

final class Dnp3PointStore {
    private final ConcurrentHashMap<String, Dnp3Point> points = new ConcurrentHashMap<>();

    void put(Dnp3Point point) {
        // The key is "kind:index", for example "analog:3", so one point's new value replaces its
        // old one.
        points.put(point.kind() + ":" + point.index(), point);
    }

    List<Dnp3Point> snapshot() {
        List<Dnp3Point> copy = new ArrayList<>(points.values());
        // Sorted by kind, then index; the returned list cannot be modified.
        copy.sort(Comparator.comparing(Dnp3Point::kind).thenComparingInt(Dnp3Point::index));
        return List.copyOf(copy);
    }
}
