package com.dortanex.core

/** Fréquence d'échantillonnage attendue pour la reconnaissance vocale. */
public const val STT_SAMPLE_RATE: Int = 16_000
