package ru.renrivo.vpn.ui

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
