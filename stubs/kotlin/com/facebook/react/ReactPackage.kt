// Stand-in for React Native's ReactPackage: one entry of the app's PackageList.
package com.facebook.react

interface ReactPackage
