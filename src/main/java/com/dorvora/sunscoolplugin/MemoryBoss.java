package com.dorvora.sunscoolplugin;

/** Type of OverrideUnityActivity's mMemoryBoss field, which nothing uses yet. */
class MemoryBoss {
}
