/** Empty stand-in: the session server requires this module and uses nothing from it. */
module com.jwebmp.core.base.angular.client {
}
