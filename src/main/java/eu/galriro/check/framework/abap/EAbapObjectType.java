package eu.galriro.check.framework.abap;

/** The types of ABAP repository objects that checks distinguish, named by their repository type codes. */
public enum EAbapObjectType {

	/** Behavior definition. */
	BDEF,

	/** Class (global class with its includes). */
	CLAS,

	/** CDS access control. */
	DCLS,

	/** CDS data definition (view or entity). */
	DDLS,

	/** CDS metadata extension. */
	DDLX,

	/** Service definition. */
	SRVD
}
