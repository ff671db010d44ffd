package com.melnevo.core.utils;

/** An interaction of a user with the thing the identifier names, at a time (milliseconds). */
public record TimestampedInteraction<T>(T identifier, long timestamp) {
}
