package com.nornebex.videocollaboration.app.exceptions;

/**
 * AsyncCancelException
 * A custom exception for when your asynctask is cancelled and you want to return to the ui thread
 */

public class AsyncCancelException extends Exception {

}
