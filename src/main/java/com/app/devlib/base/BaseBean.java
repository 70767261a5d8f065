/*
 * Serializable base class that the model beans extend.
 */
package com.app.devlib.base;

import java.io.Serializable;

public class BaseBean implements Serializable {
}
