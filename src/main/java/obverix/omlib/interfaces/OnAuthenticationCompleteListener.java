/*
 * Joins the exception and account-connected callbacks into one listener type, adding nothing.
 */
package obverix.omlib.interfaces;

public interface OnAuthenticationCompleteListener extends OnExceptionListener, OnAccountConnectedListener  {

}
