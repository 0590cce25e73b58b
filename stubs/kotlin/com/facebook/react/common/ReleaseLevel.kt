// Stand-in for React Native's ReleaseLevel: which feature flags React Native loads with.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
