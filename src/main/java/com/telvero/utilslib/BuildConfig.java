package com.telvero.utilslib;

public final class BuildConfig {
}
