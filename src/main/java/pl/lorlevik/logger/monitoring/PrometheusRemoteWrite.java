package pl.lorlevik.logger.monitoring;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Minimal Prometheus Remote Write encoder, emitted by hand with no Snappy or
 * protobuf library for what is a fixed, small schema:
 *
 * <pre>
 * WriteRequest { repeated TimeSeries timeseries = 1 }
 * TimeSeries   { repeated Label labels = 1; repeated Sample samples = 2 }
 * Label        { string name = 1; string value = 2 }
 * Sample       { double value = 1 (fixed64); int64 timestamp = 2 }
 * </pre>
 *
 * The {@code __name__} label carries the metric name. The protobuf body is then
 * Snappy-block-framed. {@link #snappyLiteral} emits the data as a run of
 * literal elements — a valid Snappy block — at the cost of no compression.
 */
final class PrometheusRemoteWrite {

    /** One metric sample: name + {@code __name__}-less labels + value. */
    record Sample(String name, Map<String, String> labels, double value) {}

    private PrometheusRemoteWrite() {}

    /** Builds a sample from a flat key/value label varargs array. */
    static Sample sample(String name, Map<String, String> base, double value, String... kv) {
        Map<String, String> labels = new LinkedHashMap<>(base);
        // A trailing key with no value is ignored. A key already in base is overwritten by the
        // pair.
        for (int i = 0; i + 1 < kv.length; i += 2) labels.put(kv[i], kv[i + 1]);
        return new Sample(name, labels, value);
    }

    /**
     * Encodes a write request for one batch of samples, all stamped with {@code
     * timestampMs}, and wraps it in a Snappy block. Labels are sorted by key and
     * series keep the input order, so the wire bytes are deterministic.
     */
    static byte[] encode(List<Sample> samples, long timestampMs) {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        for (Sample s : samples) {
            // Labels: __name__ plus the provided identity/metric labels, sorted by key.
            Map<String, String> sorted = new TreeMap<>(s.labels());
            // Set after copying, so a "__name__" in the labels is replaced by the sample name.
            // Because '_' sorts before lowercase letters, it lands first among lowercase keys.
            sorted.put("__name__", s.name());

            ByteArrayOutputStream series = new ByteArrayOutputStream();
            for (Map.Entry<String, String> label : sorted.entrySet()) {
                ByteArrayOutputStream l = new ByteArrayOutputStream();
                writeString(l, 1, label.getKey());
                writeString(l, 2, label.getValue());
                writeBytes(series, 1, l.toByteArray());   // TimeSeries.labels
            }
            ByteArrayOutputStream sample = new ByteArrayOutputStream();
            writeTag(sample, 1, 1);                       // Sample.value (double)
            long bits = Double.doubleToLongBits(s.value());
            // fixed64 is little-endian. For 1.0 the bits are 0x3FF0000000000000, written as six
            // 0x00 bytes, then 0xF0, then 0x3F.
            for (int i = 0; i < 8; i++) sample.write((int) (bits >>> (8 * i)) & 0xFF);
            writeTag(sample, 2, 0);                       // Sample.timestamp (varint)
            // A negative timestamp still encodes, but as a 10-byte varint.
            writeVarint(sample, timestampMs);
            writeBytes(series, 2, sample.toByteArray());  // TimeSeries.samples
            writeBytes(request, 1, series.toByteArray()); // WriteRequest.timeseries
        }
        return snappyLiteral(request.toByteArray());
    }

    /**
     * Wraps {@code data} in a raw Snappy block using only literal elements
     * (chunked so a length always fits one or two bytes). A valid Snappy block
     * is just its uncompressed length (varint) followed by literal tags.
     */
    static byte[] snappyLiteral(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        // Empty input yields only the varint 0, a valid empty block.
        writeVarint(out, data.length);                    // preamble: uncompressed size
        int pos = 0;
        while (pos < data.length) {
            // A full chunk of 65536 bytes stores len 65535, the largest value two bytes hold.
            int n = Math.min(0x10000, data.length - pos); // 64 KB per literal
            int len = n - 1;                              // literal length is stored as len-1
            // n=10 gives tag 0x24; n=100 gives 0xF0 then 0x63; n=65536 gives 0xF4, 0xFF, 0xFF.
            if (len < 60) {
                out.write(len << 2);                      // tag: low2=00 literal, len in high 6
            } else if (len < 256) {
                out.write(60 << 2);                       // len-1 stored in the next 1 byte
                out.write(len);
            } else {
                out.write(61 << 2);                       // len-1 stored in the next 2 bytes LE
                out.write(len & 0xFF);
                out.write((len >>> 8) & 0xFF);
            }
            out.write(data, pos, n);
            pos += n;
        }
        return out.toByteArray();
    }

    // -- protobuf wire encode (only length-delimited, varint, fixed64) ----------

    private static void writeString(ByteArrayOutputStream out, int field, String value) {
        writeBytes(out, field, value.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(ByteArrayOutputStream out, int field, byte[] value) {
        writeTag(out, field, 2);                          // wire type 2 = length-delimited
        writeVarint(out, value.length);
        out.write(value, 0, value.length);
    }

    private static void writeTag(ByteArrayOutputStream out, int field, int wireType) {
        // For field 1, wire 2 this gives 0x0A; field 2, wire 0 gives 0x10; field 1, wire 1 gives
        // 0x09.
        writeVarint(out, ((long) field << 3) | wireType);
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        long v = value;
        // 300 encodes as 0xAC 0x02. The unsigned shift makes a negative value end after 10 bytes.
        while ((v & ~0x7FL) != 0) {                       // while more than 7 bits remain
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    /** Converts the agent's {@link SystemMetrics} snapshot (+ derived health) to gauge samples. */
    static List<Sample> metricsToSamples(SystemMetrics m, int statusCode, Map<String, String> labels) {
        List<Sample> out = new ArrayList<>();
        // All samples share the caller's labels map without copying. The up gauge is always 1
        // whenever this runs.
        out.add(new Sample("lorlevik_logger_up", labels, 1));
        out.add(new Sample("lorlevik_logger_health_status", labels, statusCode));
        out.add(new Sample("lorlevik_logger_uptime_seconds", labels, m.uptimeSeconds()));
        // MB to bytes by 1048576, so 256 MB becomes 268435456.
        out.add(new Sample("lorlevik_logger_heap_used_bytes", labels, m.heapUsedMb() * 1024.0 * 1024.0));
        out.add(new Sample("lorlevik_logger_heap_max_bytes", labels, m.heapMaxMb() * 1024.0 * 1024.0));
        out.add(new Sample("lorlevik_logger_threads", labels, m.threads()));
        if (m.processCpuPct() != null) out.add(new Sample("lorlevik_logger_process_cpu_percent", labels, m.processCpuPct().doubleValue()));
        if (m.systemLoad1m() != null) out.add(new Sample("lorlevik_logger_system_load1", labels, m.systemLoad1m().doubleValue()));
        // longValue drops any fraction of a megabyte before scaling.
        if (m.diskFreeMb() != null) out.add(new Sample("lorlevik_logger_disk_free_bytes", labels, m.diskFreeMb().longValue() * 1024.0 * 1024.0));
        if (m.diskTotalMb() != null) out.add(new Sample("lorlevik_logger_disk_total_bytes", labels, m.diskTotalMb().longValue() * 1024.0 * 1024.0));
        return out;
    }
}
