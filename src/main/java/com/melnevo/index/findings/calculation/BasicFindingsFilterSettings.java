package com.melnevo.index.findings.calculation;

/**
 * Settings that narrow down the findings of a calculation. Created with the default constructor, they keep all
 * findings.
 */
public class BasicFindingsFilterSettings {
}
