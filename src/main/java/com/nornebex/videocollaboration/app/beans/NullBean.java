/*
 * Serializable type with no fields or methods; it carries no data.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

public class NullBean implements Serializable {
	
}
