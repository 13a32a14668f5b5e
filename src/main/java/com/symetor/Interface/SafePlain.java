/*
 * Listener told when the keyboard shows or hides, and given the field text.
 */
package com.symetor.Interface;

public  interface SafePlain
{

  public void getShowState(boolean isShowing);

  public void getPlain(String plain);
}
