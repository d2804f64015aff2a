package com.dortanex.android.ui

/** A new-file kind and the file extension it writes. */
enum class NewFileKind(val extension: String) {
    /**
     * Extensions are stored without a leading dot.
     */
    NOTE("md"),
    TEXT("txt"),
    PAGE("html"),
    STYLE("css"),
    SCRIPT("js"),
    PYTHON("py"),
    KIVY("kv"),
}
