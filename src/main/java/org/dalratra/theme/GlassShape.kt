package org.dalratra.theme

/**
 * Форма стекла в DalraTra.
 */
enum class GlassShape {
    /**
     * Ordinals follow declaration order, so reordering entries changes ordinal values.
     */
    CIRCLE,

    CAPSULE,

    PLATE,
}
