/*
 * Empty parent that makes every subclass implement Serializable without further code.
 */
package com.fendenia.hwdust.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {

}
