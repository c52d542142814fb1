/*
 * Models one survey leg: a named, dated travel segment with a transport type, origin and
 * destination (country, area, city) and up to three questionnaires chosen by variable group. A leg
 * is filled in one of two ways. SaxXmlBase fills the tagged fields and calls the overridden hooks
 * setValueFromXml and onCollectionSetByXmlParser, or loadFromXmlString and loadFromXmlElement read
 * a DOM tree. toXmlString writes the same tag names and the "yyyyMMddHHmmss" date pattern back, so
 * a change to either side must be made to both. The completeness checks combine non-empty location
 * strings with each present questionnaire's own check.
 */
package net.evledex.surveys;

import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlCustomHandler;
import net.evledex.xmlparser.SaxXmlDateFormat;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SaxXmlObject("leg")
public class MetpexLeg extends SaxXmlBase{
	/**
	 * Both constructors leave this null; MetpexLegsCollection.add copies its own parentJourney in.
	 */
	public MetpexJourney parentJourney;
	/**
	 * Filled only through its SAX tag; reset, loadFromXmlElement and toXmlString do not touch it.
	 */
	@SaxXmlTag("routeFile")
	public String routeFile = null;

	@Override
	public void setValueFromXml(String tag, String value) {
		// The base class runs first. "transporttype" is then converted from its code string, so an
		// unrecognised code gives Unknown; fromCode calls equals on the value, so the value must
		// be non-null.
		super.setValueFromXml(tag, value);
		if (tag.equals("transporttype")) {
			transportType = TransportType.fromCode(value);
		}
	}
	
	
	//XML fields

	@SaxXmlTag("name")
	public String name;
	/**
	 * The raw text of this tag is turned into an enum value in setValueFromXml, not assigned
	 * directly.
	 */
	@SaxXmlCustomHandler
	@SaxXmlTag("transporttype")
	public TransportType transportType;
	/**
	 * Same pattern that loadFromXmlElement uses with SbUtils.parseDate, so both parse paths read
	 * identical text.
	 */
	@SaxXmlDateFormat("yyyyMMddHHmmss")
	@SaxXmlTag("creationdate")
	public Date creationDate;
	@SaxXmlDateFormat("yyyyMMddHHmmss")
	@SaxXmlTag("startdate")
	public Date travelStartDate;
	
	//Travel info
	@SaxXmlTag("originCountry")
	public String travelOriginCountry;
	@SaxXmlTag("originArea")
	public String travelOriginArea;
	@SaxXmlTag("originCity")
	public String travelOriginCity;
	@SaxXmlTag("destinationCountry")
	public String travelDestinationCountry;
	@SaxXmlTag("destinationArea")
	public String travelDestinationArea;
	@SaxXmlTag("destinationCity")
	public String travelDestinationCity;
	
	//Questionnaire groups
	public MetpexSurveysCollection questionnaires;
	/**
	 * Each of these may stay null; the answer count, the completeness checks and the XML output
	 * skip a null questionnaire. They are filled by variable group in loadFromXmlElement or
	 * onCollectionSetByXmlParser.
	 */
	public MetpexSurvey questionnaire04_TM;
	public MetpexSurvey questionnaire05_UG;
	public MetpexSurvey questionnaire06_T2;

	
	

	/**
	 * Each real constant has a numeric id (0 to 9, Waterborne to Bicycle) and a separate display
	 * order that permutes 0 to 9; for example, Pedestrian has id 3 but order 0. Unknown, MinItem,
	 * MaxItem and All carry order -1 and have no icon, name or code.
	 */
	public enum TransportType {
		Unknown 						(-1	,-1),
		Waterborne						(0	, 9),
		DemandResponsive				(1	, 7),
		MobilityVehicle 				(2	, 8),
		Pedestrian 						(3	, 0),
		PrivateVehicle 					(4	, 6),
		PublicTransportRail 			(5	, 2),
		PublicTransportRoad 			(6	, 3),
		PublicTransportTram 			(7	, 4),
		PublicTransportUnderGround		(8	, 5),
		Bicycle							(9	, 1),
		/**
		 * These alias constructors copy the id of a constant declared earlier, which is already
		 * built because enum constants initialise in declaration order. This gives MinItem 0 and
		 * MaxItem 9.
		 */
		MinItem							(TransportType.Waterborne),
		MaxItem 						(TransportType.Bicycle),
		All								(0xFFFF, -1);

		/**
		 * Field initialisers run before either constructor body, so the alias constructor, which
		 * never sets order, leaves it at -1.
		 */
		private int value = -1;
		private TransportType(TransportType pt) {
			this.value = pt.ToInt();
		}

		private int order = -1;
		private TransportType(int id, int order) {
			this.value = id;
			this.order = order;
		}
		
		public int 				ToInt() 	{return this.value;		}
		public int 				ToOrder() 	{return this.order;		}
		/**
		 * With MinItem 0 and MaxItem 9, this gives 9 - 0 + 1 = 10 real types.
		 */
		public static int 		count() 	{return MaxItem.ToInt()	- MinItem.ToInt() + 1;	}
		/**
		 * Scans in declaration order and returns the first match. FromInt(0) therefore gives
		 * Waterborne, never MinItem, and FromInt(-1) gives Unknown. Any id not found also gives
		 * Unknown.
		 */
		public static TransportType FromInt(int value) {
			TransportType[] values = TransportType.values();
			for (int current = 0; current < values.length; current++) {
				if (values[current].ToInt()== value)
					return values[current];
			}
			return TransportType.Unknown;
		}
		/**
		 * The first match wins here too: FromOrder(0) gives Pedestrian, and FromOrder(-1) hits
		 * Unknown before the other order -1 constants.
		 */
		public static TransportType FromOrder(int order) {
			TransportType[] values = TransportType.values();
			for (int current = 0; current <values.length; current++) {
				if (values[current].ToOrder() == order) {
					return values[current];
				}
			}
			return TransportType.Unknown;
		}

		public int getImageResId() {
			switch (this) {
			case Bicycle: 						return R.drawable.icon_vehicle_bicycle;
			case Waterborne: 					return R.drawable.icon_vehicle_waterborne;
			case DemandResponsive: 				return R.drawable.icon_vehicle_demandresponsive;
			case MobilityVehicle:				return R.drawable.icon_vehicle_mobility;
			case Pedestrian:					return R.drawable.icon_vehicle_pedestrian;
			case PrivateVehicle:				return R.drawable.icon_vehicle_car;
			case PublicTransportRail:			return R.drawable.icon_vehicle_train;
			case PublicTransportRoad:			return R.drawable.icon_vehicle_bus;
			case PublicTransportTram:			return R.drawable.icon_vehicle_tram;
			case PublicTransportUnderGround:	return R.drawable.icon_vehicle_metro;
			// Unknown, MinItem, MaxItem and All reach this branch and get the empty feature icon.
			default:
				break;
			}
			return R.drawable.feature_empty;
		}

		
		public int getNameId() {
			switch (this) {
			case Waterborne:					return R.string.metpex_transporttype_waterborne;
			case DemandResponsive:				return R.string.metpex_transporttype_demand_responsive;
			case MobilityVehicle:				return R.string.metpex_transporttype_mobility_vehicle;
			case Pedestrian:					return R.string.metpex_transporttype_pedestrian;
			case PrivateVehicle:				return R.string.metpex_transporttype_private_vehicle;
			case PublicTransportRail:			return R.string.metpex_transporttype_pt_rail;
			case PublicTransportRoad:			return R.string.metpex_transporttype_pt_road;
			case PublicTransportTram:			return R.string.metpex_transporttype_pt_tram;
			case PublicTransportUnderGround:	return R.string.metpex_transporttype_pt_underground;
			case Bicycle:						return R.string.metpex_transporttype_bicycle;

			default:
				break;
			}
			// Zero means no name resource; getName checks for it before looking up the string.
			return 0;
		}

		public String getName() {
			int nameId = this.getNameId();
			if (nameId == 0)
				return "";
			// Needs the application context from sbNaviApplication to resolve the resource.
			return sbNaviApplication.getAppContext().getString(nameId);
		}
		
		public String toCode() {
			return toCode(this);
		}
		
		/**
		 * These codes are the persisted form written to the "transporttype" tag and must stay in
		 * step with fromCode. Constants without a code return "", which fromCode turns into
		 * Unknown, so MinItem round-trips to Unknown.
		 */
		public static String toCode(TransportType transportType) {
			switch (transportType) {
			case Waterborne:					return "waterborne";
			case DemandResponsive:				return "demand_responsive";
			case MobilityVehicle:				return "mobility_vehicle";
			case Pedestrian:					return "pedestrian";
			case PrivateVehicle:				return "private_vehicle";
			case PublicTransportRail:			return "pt_rail";
			case PublicTransportRoad:			return "pt_road";
			case PublicTransportTram:			return "pt_tram";
			case PublicTransportUnderGround:	return "pt_underground";
			case Bicycle:						return "bicycle";
			
			default:
				break;
			}
			return "";
		}

		/**
		 * Matching is exact and case-sensitive: "Bicycle" returns Unknown, and a null code throws.
		 */
		public static TransportType fromCode(String code) {
			TransportType returned = TransportType.Unknown;
			if (code.equals("waterborne"))				return Waterborne;
			if (code.equals("demand_responsive"))		return DemandResponsive;
			if (code.equals("mobility_vehicle"))		return MobilityVehicle;
			if (code.equals("pedestrian"))				return Pedestrian;
			if (code.equals("private_vehicle"))			return PrivateVehicle;
			if (code.equals("pt_rail"))					return PublicTransportRail;
			if (code.equals("pt_road"))					return PublicTransportRoad;
			if (code.equals("pt_tram"))					return PublicTransportTram;
			if (code.equals("pt_underground"))			return PublicTransportUnderGround;
			if (code.equals("bicycle"))					return Bicycle;
			return returned;
		}
	}

	public MetpexLeg() {
		this.parentJourney = null;
		this.reset();
	}
	
	/**
	 * The travel start date starts equal to the creation date, and no questionnaire is attached.
	 */
	public MetpexLeg(String name, Date creationDate, TransportType transportType) {
		this.parentJourney = null;
		
		this.name = name;
		this.transportType = transportType;
		this.creationDate = creationDate;
		this.travelStartDate = creationDate;
		this.travelOriginCountry = null;
		this.travelOriginArea = null;
		this.travelOriginCity = null;
		this.travelDestinationCountry = null;
		this.travelDestinationArea = null;
		this.travelDestinationCity = null;
	}
	/**
	 * Clears only the leg's own fields. The questionnaires, parentJourney and routeFile keep their
	 * values, and transportType becomes Unknown rather than null so the transport helper methods
	 * keep working.
	 */
	public void reset() {
		this.name = null;
		this.creationDate = null;
		this.travelStartDate = null;
		this.transportType = TransportType.Unknown;

		this.travelOriginCountry = null;
		this.travelOriginArea = null;
		this.travelOriginCity = null;
		this.travelDestinationCountry = null;
		this.travelDestinationArea = null;
		this.travelDestinationCity = null;
	}

	public int getNumberOfUserAnswers() {
		int total = 0;
		// Sums only the questionnaires present; for example, 3 answers, a null group and 5 answers
		// give 8.
		if (this.questionnaire04_TM != null)
			total += this.questionnaire04_TM.getNumberOfUserAnswers();
		if (this.questionnaire05_UG != null)
			total += this.questionnaire05_UG.getNumberOfUserAnswers();
		if (this.questionnaire06_T2 != null)
			total += this.questionnaire06_T2.getNumberOfUserAnswers();
		return total;

	}
	public Boolean hasAllRequiredAnswers() {
		//Travel info
		if (this.travelOriginCountry == null || this.travelOriginCountry.length() == 0)
			return false;
		// All six location strings must be non-null and non-empty before any questionnaire is
		// checked.
		if (this.travelOriginArea == null || this.travelOriginArea.length() == 0)
			return false;
		if (this.travelOriginCity == null || this.travelOriginCity.length() == 0)
			return false;
		if (this.travelDestinationCountry == null || this.travelDestinationCountry.length() == 0)
			return false;
		if (this.travelDestinationArea == null || this.travelDestinationArea.length() == 0)
			return false;
		if (this.travelDestinationCity == null || this.travelDestinationCity.length() == 0)
			return false;
		
		// The trailing "== true" does not change the test: it is true only for a questionnaire
		// that is present but incomplete. An absent questionnaire counts as complete.
		if ((this.questionnaire04_TM != null) && (this.questionnaire04_TM.hasAllRequiredAnswers() == false) == true)
			return false;
		if ((this.questionnaire05_UG != null) && (this.questionnaire05_UG.hasAllRequiredAnswers() == false) == true)
			return false;
		if ((this.questionnaire06_T2 != null) && (this.questionnaire06_T2.hasAllRequiredAnswers() == false) == true)
			return false;
		
		return true;
	}
	/**
	 * Same questionnaire rule as hasAllRequiredAnswers, but it ignores the location fields.
	 */
	public Boolean hasAllRequiredAnswersInQuestionnairesOnly() {
		//Questionnaires
		
		if ((this.questionnaire04_TM != null) && (this.questionnaire04_TM.hasAllRequiredAnswers() == false) == true)
			return false;
		if ((this.questionnaire05_UG != null) && (this.questionnaire05_UG.hasAllRequiredAnswers() == false) == true)
			return false;
		if ((this.questionnaire06_T2 != null) && (this.questionnaire06_T2.hasAllRequiredAnswers() == false) == true)
			return false;
		
		return true;
	}

	
	
	
	///// Travel origin & destination /////
	public Boolean hasOrigin() {
		//Travel info
		if (this.travelOriginCountry == null || this.travelOriginCountry.length() == 0)
			return false;
		if (this.travelOriginArea == null || this.travelOriginArea.length() == 0)
			return false;
		if (this.travelOriginCity == null || this.travelOriginCity.length() == 0)
			return false;
		
		return true;

	}
	/**
	 * Together with hasOrigin, this matches the location half of hasAllRequiredAnswers.
	 */
	public Boolean hasDestination() {
		//Travel info
		if (this.travelDestinationCountry == null || this.travelDestinationCountry.length() == 0)
			return false;
		if (this.travelDestinationArea == null || this.travelDestinationArea.length() == 0)
			return false;
		if (this.travelDestinationCity == null || this.travelDestinationCity.length() == 0)
			return false;
		
		return true;
	}
	
	
	


	

	/**
	 * Delegates to the enum, so transportType must be non-null here and in the three methods
	 * below.
	 */
	public int transportImageResId() {
		return this.transportType.getImageResId();
	}
	public String transportString() {
		return this.transportType.toCode();
	}
	public String transportName() {
		return this.transportType.getName();
	}
	public int transportNameId() {
		return this.transportType.getNameId();
	}

	
	
	//// Xml Build & Parse ////
	public String toXmlString(Boolean includeHeader, int prefixSpaces, Boolean questionnairesOnly) {
		return toXmlString(this, includeHeader, prefixSpaces, questionnairesOnly);
	}

	
	/**
	 * Serialises the given leg rather than this. With questionnairesOnly set, the leg metadata is
	 * left out, but the questionnaires wrapper is still written and the flag is passed on to each
	 * questionnaire.
	 */
	public String toXmlString(MetpexLeg leg, Boolean includeHeader, int prefixSpaces, Boolean questionnairesOnly) {
		SBXmlBuilder builder = new SBXmlBuilder();

			builder.prefixSpaces = prefixSpaces;
			if (includeHeader)
				builder.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
			builder.addLine("<leg>");
			builder.depth++;
			if (questionnairesOnly == false) {
				builder.addDate(leg.creationDate, "creationdate");
				builder.addText(leg.name, "name");
				builder.addString(leg.transportType.toCode(), "transporttype");
				//Travel info
				builder.addText(leg.travelOriginCountry, "originCountry");
				builder.addText(leg.travelOriginArea, "originArea");
				builder.addText(leg.travelOriginCity, "originCity");
				builder.addText(leg.travelDestinationCountry, "destinationCountry");
				builder.addText(leg.travelDestinationArea, "destinationArea");
				builder.addText(leg.travelDestinationCity, "destinationCity");
				builder.addDate(leg.travelStartDate, "startdate");
			}
			//questionnaires
			builder.addLine("<questionnaires>");
			builder.depth++;
			if (leg.questionnaire04_TM != null)
				builder.addXmlString(leg.questionnaire04_TM.toXmlString(false, builder.depth * 4, questionnairesOnly));
			if (leg.questionnaire05_UG != null)
				builder.addXmlString(leg.questionnaire05_UG.toXmlString(false, builder.depth * 4, questionnairesOnly));
			if (leg.questionnaire06_T2 != null)
				builder.addXmlString(leg.questionnaire06_T2.toXmlString(false, builder.depth * 4, questionnairesOnly));
			// Every depth increment is undone before its closing tag, so the closing tags line up
			// with their opening tags.
			builder.depth--;
			builder.addLine("</questionnaires>");

			builder.depth--;
			builder.addLine("</leg>");

		return builder.toString();
	}
	
	
	/**
	 * The loadFromXmlElement shown returns true whenever it completes, so this returns null only
	 * if that method is changed to report failure.
	 */
	public static MetpexLeg fromXmlElement(Element xmlElement) {
		MetpexLeg leg = new MetpexLeg();
		if (leg.loadFromXmlElement(xmlElement))
			return leg;
		else
			return null;
	}
	
	public Boolean loadFromXmlElement(Element legElement) {
		this.creationDate = SbUtils.parseDate(XmlUtils.getValue(legElement, "creationdate"), "yyyyMMddHHmmss");
		this.name = XmlUtils.getValue(legElement, "name");
		// fromCode needs the tag value to be non-null.
		this.transportType = TransportType.fromCode(XmlUtils.getValue(legElement, "transporttype"));
		//travel info
		this.travelOriginCountry = XmlUtils.getValue(legElement, "originCountry");
		this.travelOriginArea = XmlUtils.getValue(legElement, "originArea");
		this.travelOriginCity = XmlUtils.getValue(legElement, "originCity");
		this.travelDestinationCountry = XmlUtils.getValue(legElement, "destinationCountry");
		this.travelDestinationArea = XmlUtils.getValue(legElement, "destinationArea");
		this.travelDestinationCity = XmlUtils.getValue(legElement, "destinationCity");
		this.travelStartDate = SbUtils.parseDate(XmlUtils.getValue(legElement, "startdate"), "yyyyMMddHHmmss");
		//questionnaires
		MetpexSurvey questionnaire;
		// Each questionnaire element is routed by its variable group. A second element of the same
		// group replaces the first, and other groups are dropped.
		NodeList xmlQuestionnaires = XmlUtils.getElementsInPath(legElement, "questionnaires", "questionnaire");
		for (int i = 0; i < xmlQuestionnaires.getLength(); i++) {
			questionnaire = MetpexSurvey.surveyFromXmlElement((Element) xmlQuestionnaires.item(i));
			switch (questionnaire.variableGroup) {
			case Group04TM:		this.questionnaire04_TM = questionnaire;	break;
			case Group05UG:		this.questionnaire05_UG = questionnaire;	break;
			case Group06T2:		this.questionnaire06_T2 = questionnaire;	break;
			default:
				break;
			}
			
		}
		return true;
	}
	
	
	/**
	 * Returns false when the string is null, cannot be parsed, or has no "leg" element; otherwise
	 * the result comes from loadFromXmlElement.
	 */
	public Boolean loadFromXmlString(String xmlString) {
		if (xmlString == null)
			return false;
		Document xmlDocument = XmlUtils.getDomElement(xmlString);
		if (xmlDocument == null)
			return false;
		Element legElement = XmlUtils.getFirstElement(xmlDocument, "leg");
		if (legElement == null)
			return false;

		return this.loadFromXmlElement(legElement);
		
	}


	public static MetpexLeg fromXmlString(String xmlString) {
		MetpexLeg leg = new MetpexLeg();
		if (leg.loadFromXmlString(xmlString))
			return leg;
		else
			return null;
	}




	@Override
	public void onCollectionSetByXmlParser(String collectionTagName, Object collection) {
		super.onCollectionSetByXmlParser(collectionTagName, collection);

		// Once the parser has set the questionnaires collection, the three group fields are copied
		// out of it. getByVariableGroup decides the result when a group is missing.
		if (collectionTagName.equals("questionnaires")) {
			this.questionnaire04_TM = this.questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group04TM);
			this.questionnaire05_UG = this.questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group05UG);
			this.questionnaire06_T2 = this.questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group06T2);

		}

	}
	
	
	

}
