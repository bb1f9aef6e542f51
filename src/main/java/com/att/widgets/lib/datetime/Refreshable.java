/*
 * Declares one no-argument refresh callback for implementing types to define.
 */
package com.att.widgets.lib.datetime;

public interface Refreshable {

    public void refresh();

}
