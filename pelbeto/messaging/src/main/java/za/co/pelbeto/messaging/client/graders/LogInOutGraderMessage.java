package za.co.pelbeto.messaging.client.graders;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import za.co.pelbeto.messaging.client.GraderMessage;

/**
 * Shows who is logged in at a grader's five staff positions after a tag was read (LIO). Each position has a state,
 * a short name, the last six hex digits of the staff member's tag and a flag. States: 0 empty, 1 clocked in here,
 * 2 clocked out here, 3 occupied and unchanged, 4 acted at another station.
 * Frame: {@code *LIO,grader,state1,name1,hex1,flag1,...,state5,name5,hex5,flag5}.
 */
@Getter
public class LogInOutGraderMessage extends GraderMessage {
    private final String[] names = new String[5];
    private final String[] hexes = new String[5];
    private final boolean[] flags = new boolean[5];
    private final Integer[] stateMask = {0, 0, 0, 0, 0};

    public void setPerson1(String name, String hex, boolean flag) {
        setPerson(0, name, hex, flag);
    }

    public void setPerson2(String name, String hex, boolean flag) {
        setPerson(1, name, hex, flag);
    }

    public void setPerson3(String name, String hex, boolean flag) {
        setPerson(2, name, hex, flag);
    }

    public void setPerson4(String name, String hex, boolean flag) {
        setPerson(3, name, hex, flag);
    }

    public void setPerson5(String name, String hex, boolean flag) {
        setPerson(4, name, hex, flag);
    }

    /** The states of positions 1..5; missing or null entries are 0 (empty). */
    public void setStateMask(Integer[] mask) {
        for (int i = 0; i < 5; i++) {
            stateMask[i] = mask != null && i < mask.length && mask[i] != null ? mask[i] : 0;
        }
    }

    private void setPerson(int position, String name, String hex, boolean flag) {
        names[position] = name;
        hexes[position] = hex;
        flags[position] = flag;
    }

    @Override
    protected String code() {
        return "LIO";
    }

    @Override
    protected List<?> fields() {
        List<Object> fields = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            fields.add(stateMask[i]);
            fields.add(names[i]);
            fields.add(hexes[i]);
            fields.add(flags[i]);
        }
        return fields;
    }
}
