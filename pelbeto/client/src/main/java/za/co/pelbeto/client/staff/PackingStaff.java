package za.co.pelbeto.client.staff;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

/**
 * A staff member as the graders show them: a short name and the RFID tag they log in with.
 */
@JsonBean
@Getter
@Setter
public class PackingStaff {
    private String shortName;
    private String rfidHex;

    public String getRFIDHex() {
        return rfidHex;
    }
}
