package com.dortanex.core

/**
 * Le genre d'un [ProjectAsset].
 */
enum class ProjectAssetKind {
    /**
     * Declaration order sets ordinals; moving constants changes them.
     */
    MARKDOWN, TEXT, PAGE, STYLESHEET, SCRIPT, CODE, IMAGE;
}
