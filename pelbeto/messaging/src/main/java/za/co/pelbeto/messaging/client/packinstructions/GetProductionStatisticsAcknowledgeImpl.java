package za.co.pelbeto.messaging.client.packinstructions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.messaging.client.GraderMessage;

/**
 * A grader's production statistics (XST): for each of its five products and for waste, the units counted and their
 * kg since the statistics were last cleared, and the lockout count. Frame (a reply, so no '*'):
 * {@code XST,grader,count0,total0,...,count4,total4,wasteCount,wasteTotal,lockoutCount}.
 */
@Getter
@Setter
public class GetProductionStatisticsAcknowledgeImpl extends GraderMessage {
    private Integer product0Count;
    private Double product0Total;
    private Integer product1Count;
    private Double product1Total;
    private Integer product2Count;
    private Double product2Total;
    private Integer product3Count;
    private Double product3Total;
    private Integer product4Count;
    private Double product4Total;
    private Integer wasteCount;
    private Double wasteTotal;
    private Integer lockoutCount;
    /** The message that carried these statistics in; kept out of JSON, since that message may hold this one. */
    @Getter(AccessLevel.NONE)
    @JsonIgnore
    private UWEServerMessage graderUpdateServerMessage;

    /** Reads an XST frame ("XST,..."). */
    public void deconstructMessage(String frame) {
        read(frame);
    }

    /** True when every count, total and the lockout count is zero (or unset): the grader was just cleared. */
    @JsonIgnore
    public boolean isZeroMessage() {
        return Stream.of(product0Count, product1Count, product2Count, product3Count, product4Count, wasteCount, lockoutCount)
                .allMatch(count -> count == null || count == 0)
                && Stream.of(product0Total, product1Total, product2Total, product3Total, product4Total, wasteTotal)
                .allMatch(total -> total == null || total == 0D);
    }

    @Override
    protected String code() {
        return "XST";
    }

    @Override
    protected boolean sentToGrader() {
        return false;
    }

    @Override
    protected List<?> fields() {
        return Arrays.asList(product0Count, product0Total, product1Count, product1Total, product2Count, product2Total,
                product3Count, product3Total, product4Count, product4Total, wasteCount, wasteTotal, lockoutCount);
    }

    @Override
    protected void readFields(String[] fields) {
        product0Count = integer(field(fields, 0));
        product0Total = decimal(field(fields, 1));
        product1Count = integer(field(fields, 2));
        product1Total = decimal(field(fields, 3));
        product2Count = integer(field(fields, 4));
        product2Total = decimal(field(fields, 5));
        product3Count = integer(field(fields, 6));
        product3Total = decimal(field(fields, 7));
        product4Count = integer(field(fields, 8));
        product4Total = decimal(field(fields, 9));
        wasteCount = integer(field(fields, 10));
        wasteTotal = decimal(field(fields, 11));
        lockoutCount = integer(field(fields, 12));
    }
}
