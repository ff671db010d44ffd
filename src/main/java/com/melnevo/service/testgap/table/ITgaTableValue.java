package com.melnevo.service.testgap.table;

/** A value of the test gap metric table. */
public interface ITgaTableValue {
	// Marks the values of the table.
}
