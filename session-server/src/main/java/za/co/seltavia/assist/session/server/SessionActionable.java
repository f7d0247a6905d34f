/*
 * Runtime annotation on types that names one SessionAction; runtime retention lets it be read by
 * reflection while the program runs.
 */
package za.co.seltavia.assist.session.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import za.co.pelbeto.constants.actions.SessionAction;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)

public @interface SessionActionable
{
	SessionAction value();
}
