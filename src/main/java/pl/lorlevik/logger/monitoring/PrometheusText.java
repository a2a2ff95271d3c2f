package pl.lorlevik.logger.monitoring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prometheus text exposition format: each family's samples are written together, in the order
 * the family first appears, with label values escaped.
 */
final class PrometheusText {

    private PrometheusText() {}

    static String format(List<PrometheusRemoteWrite.Sample> samples) {
        Map<String, List<PrometheusRemoteWrite.Sample>> families = new LinkedHashMap<>();
        for (PrometheusRemoteWrite.Sample s : samples) {
            families.computeIfAbsent(s.name(), k -> new ArrayList<>()).add(s);
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<PrometheusRemoteWrite.Sample>> family : families.entrySet()) {
            out.append("# TYPE ").append(family.getKey()).append(" untyped\n");
            for (PrometheusRemoteWrite.Sample s : family.getValue()) {
                out.append(s.name());
                if (!s.labels().isEmpty()) {
                    out.append('{');
                    String sep = "";
                    for (Map.Entry<String, String> label : s.labels().entrySet()) {
                        out.append(sep).append(label.getKey()).append("=\"")
                                .append(escape(label.getValue())).append('"');
                        sep = ",";
                    }
                    out.append('}');
                }
                out.append(' ').append(value(s.value())).append('\n');
            }
        }
        return out.toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static String value(double v) {
        if (Double.isNaN(v)) return "NaN";
        if (Double.isInfinite(v)) return v > 0 ? "+Inf" : "-Inf";
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }
}
