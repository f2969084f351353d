package com.velberel.webview;

public final class R { private R() {} }
