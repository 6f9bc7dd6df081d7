package com.brinorix.imagelight.plugin.constant;

/**
 * CLIMode 是一个枚举类，表示 CLI 工具的不同模式
 */
public enum CliMode {
    /**
     * Lowercased, the constant name is passed to the CLI as its mode argument.
     */
    FASTSCAN,
    RUN
}
