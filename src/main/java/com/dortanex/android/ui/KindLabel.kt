package com.dortanex.android.ui

/** The word for a new-file kind, as its button shows it. */
internal fun kindLabel(kind: NewFileKind): String = when (kind) {
    NewFileKind.NOTE -> L.s.kindNote
    NewFileKind.TEXT -> L.s.kindText
    NewFileKind.PAGE -> L.s.kindPage
    NewFileKind.STYLE -> L.s.kindStyle
    NewFileKind.SCRIPT -> L.s.kindScript
    NewFileKind.PYTHON -> L.s.kindPython
    NewFileKind.KIVY -> L.s.kindKivy
}
