/*
 * Stand-in for OpenFeint's settings (part of the gone OpenFeint service): the stand-in needs none
 * of its values, so it holds none.
 */
package com.openfeint.api;

public class OpenFeintSettings {
}
