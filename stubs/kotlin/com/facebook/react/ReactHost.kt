// Stand-in for React Native's ReactHost: it holds the app's native modules, which the
// JavaScript app reaches by name.
package com.facebook.react

import expo.modules.kotlin.ModuleHolder

class ReactHost(modules: List<ModuleHolder>) {
  private val byName = modules.associateBy { it.definition.name }

  /** The module registered under [name], as the JavaScript app's requireNativeModule finds it. */
  fun module(name: String): ModuleHolder = byName[name] ?: throw IllegalArgumentException("no module $name")
}
