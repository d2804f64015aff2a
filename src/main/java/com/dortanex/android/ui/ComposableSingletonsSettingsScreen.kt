/*
 * Builds a fixed set of composable lambda objects once, when the holder object is first accessed,
 * and keeps them in read-only fields so the same instances are reused on every composition instead
 * of being rebuilt. Each field wraps a singleton block in a keyed composable lambda through the
 * Compose runtime and casts it to the function type its callers invoke. There are two shapes:
 * content that takes only the Composer and an Int of change flags, and content that also takes a
 * RowScope receiver. The fields depend on nothing but their own block, so they can be read in any
 * order.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds composable lambdas that are created once and shared, each keyed by a fixed id.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * The first argument is the fixed key that the runtime uses to identify this lambda, and false
     * turns off tracking for the instance. The result is cast to a Function2 over the Composer and
     * the Int flags, which matches how content without a receiver is called. The cast is unchecked
     * because generic arguments are erased at runtime, which is why the object suppresses that
     * warning.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-861438595,
            false, `ComposableSingletons$SettingsScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * The block's suffix does not follow the field's position, as the suffix 12 here shows. Match
     * each field to its block by the reference it names, not by counting.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-1178594848,
            false, `ComposableSingletons$SettingsScreenKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1740460686,
            false, `ComposableSingletons$SettingsScreenKt$16`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1150203653,
            false, `ComposableSingletons$SettingsScreenKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(730053636,
            false, `ComposableSingletons$SettingsScreenKt$18`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-251966953,
            false, `ComposableSingletons$SettingsScreenKt$19`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-601966035,
            false, `ComposableSingletons$SettingsScreenKt$20`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(569053056,
            false, `ComposableSingletons$SettingsScreenKt$21`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-609055732,
            false, `ComposableSingletons$SettingsScreenKt$22`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(561963359,
            false, `ComposableSingletons$SettingsScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This is the first content that takes a RowScope receiver before the Composer and flags, so
     * callers must invoke it with a RowScope in hand, such as from inside a Row's content. Every
     * Function3 field below follows the same shape.
     */
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1639317522,
            false, `ComposableSingletons$SettingsScreenKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1153599130,
            false, `ComposableSingletons$SettingsScreenKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(-616145429,
            false, `ComposableSingletons$SettingsScreenKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(554873662,
            false, `ComposableSingletons$SettingsScreenKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(510027180,
            false, `ComposableSingletons$SettingsScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(-623235126,
            false, `ComposableSingletons$SettingsScreenKt$8`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(103992477,
            false, `ComposableSingletons$SettingsScreenKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1040708062,
            false, `ComposableSingletons$SettingsScreenKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(706719864,
            false, `ComposableSingletons$SettingsScreenKt$11`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(589550882,
            false, `ComposableSingletons$SettingsScreenKt$13`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1534483872,
            false, `ComposableSingletons$SettingsScreenKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * To add an entry, pick a new key and block, then cast to the arity and receiver that the
     * calling site uses.
     */
    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(832807976,
            false, `ComposableSingletons$SettingsScreenKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
