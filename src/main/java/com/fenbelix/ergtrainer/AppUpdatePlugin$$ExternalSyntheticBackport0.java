package com.fenbelix.ergtrainer;

public final class AppUpdatePlugin$$ExternalSyntheticBackport0 {
}
