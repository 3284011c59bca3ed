// Stand-in for the Newland ME30 device SDK: the event sent when the reader's connection closes.
package com.newland.mtype;

public class ConnectionCloseEvent {
}
