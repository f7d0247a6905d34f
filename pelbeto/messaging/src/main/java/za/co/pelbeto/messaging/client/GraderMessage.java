package za.co.pelbeto.messaging.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;

import java.math.BigDecimal;
import java.util.List;
import java.util.StringJoiner;

import lombok.Getter;
import lombok.Setter;

/**
 * A frame on the graders' serial link, built from its fields by {@link #generateMessage()} and kept in
 * {@link #getMessage()}.
 * <p>
 * Frame layout (one plain layout for every frame): {@code [*]CODE,grader,field,field,...} &mdash; a '*' on frames
 * the server sends to a grader (none on a grader's replies such as XST), the three-letter code, then the grader
 * number and the frame's own fields, separated by ','. Numbers are written in decimal, kg values as plain decimals
 * ("12.5"), flags as 1/0 and an unset value as an empty field; commas in text become spaces.
 * <p>
 * A command also carries the send settings of the server its grader is on (delay, retry, timeout, retry limit,
 * COM port and server number); they travel with it as JSON and are not part of the frame.
 */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class GraderMessage extends MessageSpec {
    private Integer delay;
    private Integer retry;
    private Integer timeout;
    private Integer retryLimit;
    private Integer comPort;
    private Integer serverNumber;
    @Setter
    private Integer graderNumber;
    /** The frame last generated or read. */
    @Setter
    private String message;

    protected GraderMessage() {
    }

    protected GraderMessage(Integer delay, Integer retry, Integer timeout, Integer retryLimit, int comPort, Integer serverNumber) {
        this.delay = delay;
        this.retry = retry;
        this.timeout = timeout;
        this.retryLimit = retryLimit;
        this.comPort = comPort;
        this.serverNumber = serverNumber;
    }

    /** The frame's three-letter code. */
    protected abstract String code();

    /** Whether the server sends this frame (it then starts with '*'); a grader's reply overrides this. */
    protected boolean sentToGrader() {
        return true;
    }

    /** The fields after the grader number, in frame order. */
    protected List<?> fields() {
        return List.of();
    }

    /** Takes the fields after the grader number from a frame that is read back. */
    protected void readFields(String[] fields) {
    }

    @Override
    public String generateMessage() {
        StringJoiner frame = new StringJoiner(",", (sentToGrader() ? "*" : "") + code() + ",", "");
        frame.add(text(graderNumber));
        fields().forEach(field -> frame.add(text(field)));
        message = frame.toString();
        return message;
    }

    /**
     * Reads a frame of this type, with or without its leading '*', into this message.
     *
     * @throws IllegalArgumentException when the frame has another code or a field cannot be read
     */
    protected void read(String frame) {
        String body = frame.startsWith("*") ? frame.substring(1) : frame;
        String[] parts = body.split(",", -1);
        if (!parts[0].equals(code()) || parts.length < 2) {
            throw new IllegalArgumentException("Not a " + code() + " frame: " + frame);
        }
        graderNumber = integer(parts[1]);
        String[] fields = new String[parts.length - 2];
        System.arraycopy(parts, 2, fields, 0, fields.length);
        readFields(fields);
        message = frame;
    }

    protected static Integer integer(String field) {
        return field.isBlank() ? null : Integer.valueOf(field.trim());
    }

    protected static Double decimal(String field) {
        return field.isBlank() ? null : Double.valueOf(field.trim());
    }

    /** The field at {@code index}, or empty when the frame is shorter. */
    protected static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double d) {
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean b) {
            return b ? "1" : "0";
        }
        return value.toString().replace(',', ' ');
    }
}
