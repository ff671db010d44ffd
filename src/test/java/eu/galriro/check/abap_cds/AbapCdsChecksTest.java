package eu.galriro.check.abap_cds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the ABAP CDS checks on CDS sources scanned and shallow-parsed as {@link ELanguage#ABAP_CDS}. */
class AbapCdsChecksTest extends CheckTestBase {

	/** Returns a CDS source file. */
	private static SourceFile cds(String path, String code) {
		// Every file built with this helper is typed ABAP_CDS, including behavior, service and
		// access control definitions. Only the handler class in the behavior test is built as
		// ABAP.
		return new SourceFile(path, ELanguage.ABAP_CDS, code, false);
	}

	/** A view published with OData.publish: true is reported at the annotation; publish: false is not. */
	@Test
	void avoidODataPublish() throws CheckException {
		assertEquals(List.of("src/zi_travel.ddls.asddls:2: OData.publish:true annotation on CDS view `ZI_Travel`"),
				findings(AvoidCdsViewDataPublishCheck.class, List.of(cds("src/zi_travel.ddls.asddls", """
						@AbapCatalog.sqlViewName: 'ZTRAVELV'
						@OData.publish: true
						define view ZI_Travel as select from ztravel { key travel_id as TravelId }
						"""), cds("src/zi_agency.ddls.asddls", """
						@OData.publish: false
						define view ZI_Agency as select from zagency { key agency_id as AgencyId }
						"""))));
	}

	/**
	 * A view used by an access control may declare #CHECK; a view without the annotation and an unused view that
	 * declares a check are reported.
	 */
	@Test
	void accessControlAuthorization() throws CheckException {
		assertEquals(List.of("src/zi_booking.ddls.asddls:1: View does not have an authorization check annotation.",
				"src/zi_unused.ddls.asddls:2: View declares an authorization check, but is not used."),
				findings(AccessControlAuthorizationCheck.class, List.of(cds("src/zi_travel.ddls.asddls", """
						@AccessControl.authorizationCheck: #CHECK
						define view entity ZI_Travel as select from ztravel
						  association [0..*] to ZI_Booking as _Booking on $projection.TravelId = _Booking.TravelId
						{
						  @EndUserText.label: 'Travel'
						  key travel_id as TravelId,
						  _Booking
						}
						"""), cds("src/zi_booking.ddls.asddls", """
						define view entity ZI_Booking as select from zbooking { key booking_id as BookingId }
						"""), cds("src/zi_unused.ddls.asddls", """
						@AccessControl.authorizationCheck: #CHECK
						define view entity ZI_Unused as select from zunused { key id as Id }
						"""), cds("src/zi_travel.dcls.asdcls", """
						@EndUserText.label: 'Travel'
						define role ZI_Travel_Role {
						  grant select on ZI_Travel where ( agency ) = aspect pfcg_auth( s_agency, agency, actvt = '03' );
						}
						"""))));
	}

	/**
	 * Exposed custom entities need an access control with a WHERE condition, directly or inherited; entities without
	 * access control or with one without condition are reported, SAP entities are not.
	 */
	@Test
	void odataExposure() throws CheckException {
		assertEquals(List.of(
				"src/zui_travel.srvd.srvdsrv:4: Exposed entity 'ZI_Flight' has access control without WHERE condition.",
				"src/zui_travel.srvd.srvdsrv:5: Exposed entity 'ZI_Agency' has no access control object defined."),
				findings(CdsViewODataExposureCheck.class, List.of(cds("src/zui_travel.srvd.srvdsrv", """
						define service ZUI_Travel {
						  expose ZI_Travel as Travel;
						  expose ZI_Booking as Booking;
						  expose ZI_Flight as Flight;
						  expose ZI_Agency as Agency;
						  expose I_Country as Country;
						}
						"""), cds("src/zi_travel.dcls.asdcls", """
						define role ZI_Travel_Role { grant select on ZI_Travel where agency = 'X'; }
						define role ZI_Booking_Role {
						  grant select on ZI_Booking where inheriting conditions from entity ZI_Travel;
						}
						define role ZI_Flight_Role { grant select on ZI_Flight; }
						"""))));
	}

	/**
	 * An AUTHORIZATION MASTER behavior definition needs handlers of its kinds that write their result; a definition
	 * that is neither master nor dependent is reported, a dependent one is not.
	 */
	@Test
	void missingAuthorityCheckInBehaviorDefinitions() throws CheckException {
		assertEquals(List.of("src/zi_travel.bdef.asbdef:4: Implementation class `zbp_i_travel` for entity `zi_travel`: "
				+ "`GLOBAL` authorization handler does not write to its result parameter.",
				"src/zi_travel.bdef.asbdef:16: Behavior definition for entity `zi_agency` is neither "
						+ "`AUTHORIZATION MASTER` nor `AUTHORIZATION DEPENDENT`."),
				findings(MissingAuthorityCheckInBehaviorDefinitionsCheck.class, List.of(cds("src/zi_travel.bdef.asbdef", """
						managed implementation in class zbp_i_travel unique;
						strict ( 2 );

						define behavior for ZI_Travel alias Travel
						persistent table ztravel
						lock master
						authorization master ( instance, global )
						{
						  create;
						  association _Booking { create; }
						}
						define behavior for ZI_Booking alias Booking
						lock dependent by _Travel
						authorization dependent by _Travel
						{ update; }
						define behavior for ZI_Agency
						lock master
						{ update; }
						"""), new SourceFile("src/zbp_i_travel.clas.locals_imp.abap", ELanguage.ABAP, """
						CLASS lhc_travel DEFINITION INHERITING FROM cl_abap_behavior_handler.
						  PRIVATE SECTION.
						    METHODS get_instance_authorizations FOR INSTANCE AUTHORIZATION
						      IMPORTING keys REQUEST requested_authorizations FOR Travel RESULT result.
						    METHODS get_global_authorizations FOR GLOBAL AUTHORIZATION
						      IMPORTING REQUEST requested_authorizations FOR Travel RESULT result.
						ENDCLASS.
						CLASS lhc_travel IMPLEMENTATION.
						  METHOD get_instance_authorizations.
						    result = VALUE #( FOR key IN keys ( %tky = key-%tky ) ).
						  ENDMETHOD.
						  METHOD get_global_authorizations.
						  ENDMETHOD.
						ENDCLASS.
						""", false))));
	}
}
