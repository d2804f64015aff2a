package com.dortanex.core

/**
 * Noms de dossiers et de fichiers d'un projet.
 */

/** Racine de l'app. */
const val APP_DIR_NAME = "monapp"

/** Sous-dossiers d'un projet. */
const val DISCUSSIONS_DIR_NAME = "discussions"
/**
 * These names begin the paths the model passes, such as documents/<projet>/notes.md.
 */
const val DOCUMENTS_DIR_NAME = "documents"
const val IMAGES_DIR_NAME = "images"

/** Sous-dossier des pages web d'un projet. */
const val WEBPAGES_DIR_NAME = "webpages"

/** Fichier de synthèse d'un projet. */
const val PROJECT_FILE_NAME = "projet.md"
