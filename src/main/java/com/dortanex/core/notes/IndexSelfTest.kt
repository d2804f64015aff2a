package com.dortanex.core.notes

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

/**
 * Auto-test SQLite/FTS5 en mémoire.
 *
 * Vérifie ce dont la recherche dépend : la compilation FTS5, le tokenizer `unicode61` avec
 * `remove_diacritics 2`, et le comportement réel de la recherche :
 *
 * - « Dupont » ne retrouve que Dupont, « Dupuis » que Dupuis ;
 * - « délai » et « delai » retrouvent chacun les formes accentuée et non accentuée.
 */
public object IndexSelfTest {
  public fun run(driver: SQLiteDriver = BundledSQLiteDriver()): SelfTestResult {
    val lines = mutableListOf<String>()
    var ok = true

    fun check(
      label: String,
      passed: Boolean,
      detail: String = "",
    ) {
      if (!passed) ok = false
      lines += "${if (passed) "" else "ÉCHEC "}$label${if (detail.isEmpty()) "" else " ($detail)"}"
    }

    try {
      driver.open(":memory:").use { db ->
        lines += "SQLite ${db.queryOne("SELECT sqlite_version()")}"

        // Options de compilation : pragma compile_options.
        val compileOptions =
          buildList {
            db.prepare("PRAGMA compile_options").use { stmt ->
              while (stmt.step()) add(stmt.getText(0))
            }
          }
        val fts5 = compileOptions.any { it.contains("") }
        check("option de compilation ENABLE_FTS5", fts5)

        db.execute(
          "CREATE VIRTUAL TABLE t USING fts5(body, tokenize='unicode61 remove_diacritics 2')",
        )
        check("table FTS5 unicode61 remove_diacritics 2 créée", true)

        // Corpus de test : noms proches et formes accentuée / non accentuée.
        val corpus =
          listOf(
            "Rendez-vous avec Marie Dupont",
            "Rendez-vous avec Paul Dupuis",
            "Le délai de livraison",
            "Le delai de paiement",
          )
        for (text in corpus) {
          db.prepare("INSERT INTO t(body) VALUES (?)").use { stmt ->
            stmt.bindText(1, text)
            stmt.step()
          }
        }

        // « Dupont » ne doit PAS matcher « Dupuis » : les mots sont distincts, y compris après
        // retrait des diacritiques.
        val dupont = db.matchBodies("Dupont")
        check(
          "« Dupont » ne retrouve que Dupont",
          dupont.size == 1 && dupont[0].contains("Dupont"),
          detail = "${dupont.size} résultat(s)",
        )

        val dupuis = db.matchBodies("Dupuis")
        check(
          "« Dupuis » ne retrouve que Dupuis",
          dupuis.size == 1 && dupuis[0].contains("Dupuis"),
          detail = "${dupuis.size} résultat(s)",
        )

        // remove_diacritics 2 : les formes accentuée et non accentuée se retrouvent mutuellement.
        val delai = db.matchBodies("délai")
        check(
          "« délai » retrouve « délai » et « delai »",
          delai.size == 2,
          detail = "${delai.size} résultat(s)",
        )
        val delaiNu = db.matchBodies("delai")
        check(
          "« delai » retrouve « délai » et « delai »",
          delaiNu.size == 2,
          detail = "${delaiNu.size} résultat(s)",
        )
      }
    } catch (e: Throwable) {
      ok = false
      lines += "ÉCHEC exception : ${e.javaClass.simpleName} ${e.message}"
    }

    lines += if (ok) "" else "RÉSULTAT : au moins un échec"
    return SelfTestResult(lines, ok)
  }
}

private fun SQLiteConnection.queryOne(sql: String): String? = prepare(sql).use { stmt -> if (stmt.step() && !stmt.isNull(0)) stmt.getText(0) else null }

private fun SQLiteConnection.execute(sql: String): Boolean = prepare(sql).use { stmt -> stmt.step() }

private fun SQLiteConnection.matchBodies(query: String): List<String> =
  buildList {
    prepare("SELECT body FROM t WHERE t MATCH ? ORDER BY rowid").use { stmt ->
      stmt.bindText(1, FtsQuery.fromUserText(query))
      while (stmt.step()) add(stmt.getText(0))
    }
  }
