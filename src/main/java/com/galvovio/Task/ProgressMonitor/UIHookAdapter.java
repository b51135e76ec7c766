package com.galvovio.Task.ProgressMonitor;

/**
 * This is the adapter class for the UIHookIF.
 * It contains reference to the UIHookIF
 */
public class UIHookAdapter {
	

/******************************* Properties **********************************/
protected UIHookIF  _uiHook;


/****************************** Public API **********************************/

public UIHookIF getUIHook() {
   // Nothing in this class assigns _uiHook, so this returns null until a subclass sets it.
   return _uiHook;
}

}
