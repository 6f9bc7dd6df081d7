/*
 * Operating-system families used to pick how the analyzer is launched.
 */
package com.brinorix.imagelight.plugin.constant;

/**
 * SystemPlatform 是一个枚举类，表示不同的操作系统平台
 */
public enum SystemPlatform {
    WINDOWS,
    UNIX,
    MAC,
    OTHER
}
