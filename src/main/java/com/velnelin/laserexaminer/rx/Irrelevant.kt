/*
 * Single-constant enum, so INSTANCE is the only value it can take.
 */
package com.velnelin.laserexaminer.rx

enum class Irrelevant {
    INSTANCE
}
