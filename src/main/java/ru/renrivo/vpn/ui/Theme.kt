/*
 * Defines the app's eight named colours and a dark Material 3 colour scheme built from them.
 * VoyageTheme wraps composable content in that scheme, and MainActivity also uses the colours
 * directly for text and containers.
 */
package ru.renrivo.vpn.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Ink serves as both the background and the text colour drawn on the Accent primary.
 */
val Ink = Color(0xFF0E1116)
val Card = Color(0xFF1A1F27)
val Paper = Color(0xFFF2F4F7)
val Muted = Color(0xFFA3ABB8)
val Faint = Color(0xFF7A8391)
val Ghost = Color(0xFF3A414D)
val Accent = Color(0xFF52E08B)
val Danger = Color(0xFFFF6B6B)

/** Тёмная тема приложения. */
@Composable
fun VoyageTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = Accent, onPrimary = Ink, background = Ink, onBackground = Paper,
        surface = Card, onSurface = Paper, surfaceVariant = Card, onSurfaceVariant = Muted,
        error = Danger, outline = Ghost,
    ),
    content = content,
)
