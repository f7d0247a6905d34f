/*
 * Disables HTTP and HTTPS through system properties before Guice injection starts, so both flags
 * are already set when startup begins.
 */
package za.co.seltavia.assist.session.server;

import com.guicedee.guicedinjection.GuiceContext;

public class BootSessionServer
{

	public static void main(String[] args)
	{
		System.setProperty("HTTP_ENABLED", "false");
		System.setProperty("HTTPS_ENABLED", "false");

		GuiceContext.instance()
		            .inject();
	}
}
