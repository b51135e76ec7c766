package com.galvovio.Task.ProgressMonitor;

/**
 * This interface defines the UI API for the progress monitor.
 * Implementors can get the message the client wants to show, 
 * cancel, close, update status, and be interrupted by IO errors.
 */
public interface UIHookIF {

public String getProgressMessage();

public boolean isCancelled();

public void cancel();

public void close();

/**
 * Send and receive progress are reported separately, each as bytes done out of totalBytes.
 */
public void updateSendStatus (int totalBytes, int curBytes);

public void updateRecieveStatus (int totalBytes, int curBytes);

public void setProgressMessage(String progressMessage);

public void resetCancelFlag();

public void interrupedIO(); // called when an IO error occurs.

}
