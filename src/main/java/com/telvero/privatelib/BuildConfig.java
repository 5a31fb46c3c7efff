package com.telvero.privatelib;

public final class BuildConfig {
}
