// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSObject: the root class.
package com.apple.cocoa.foundation;

public class NSObject {
}
