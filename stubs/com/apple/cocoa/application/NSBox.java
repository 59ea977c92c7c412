// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSBox: a view grouping other views.
package com.apple.cocoa.application;

public class NSBox extends NSView {
}
