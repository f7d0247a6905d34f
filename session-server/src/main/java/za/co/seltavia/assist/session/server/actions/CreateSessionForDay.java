/*
 * Registers a session action under the AddLineToSessionAction key; it only defers to the base
 * class, and its type parameter is AddSessionLineAction rather than itself.
 */
package za.co.seltavia.assist.session.server.actions;

import lombok.extern.java.Log;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.constants.actions.SessionAction;

@SessionActionable(SessionAction.AddLineToSessionAction)
@Log
public class CreateSessionForDay extends DefaultSessionAction<AddSessionLineAction> {
    @Override
    public void perform() throws Exception {
        super.perform();
    }
}
