// Stand-in for the Crashlytics kit that Fabric.with takes; it reports nothing.
package com.crashlytics.android

class Crashlytics
