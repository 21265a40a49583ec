/*
 * Reads an XML app configuration from a stream into a tree of objects with public fields. parse
 * attaches android.sax start and end listeners to a fixed path of elements under
 * XaverPlayerConfig, and most of them copy attributes into the config object it created. It then
 * runs a UTF-8 SAX parse and finally builds the static searchTerms index from the parsed search
 * fields. Listeners below SearchField write into the static currentSearchField, and the
 * QuickSearch and Hitlist listeners share one local list, so their results depend on document
 * order. Missing attributes fall back to per-field defaults through getIntAttribute and
 * getBooleanAttribute, and the nested classes offer lookups and search pattern building to
 * callers.
 */
package de.dorvaza.quickandeasy;

import android.content.Context;
import android.graphics.Color;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XaverConfig {
	
	public static final String TAG = "XaverConfig";

    /**
     * Set from the root element's version attribute; stays null when the attribute is absent,
     * because SAX getValue returns null for missing attributes.
     */
    public String version;
    public GeneralConfig general = new GeneralConfig();
    public AuthConfig authentication = new AuthConfig();
    public UpdatesConfig updates = new UpdatesConfig();
    public StatisticsConfig userStatistics = new StatisticsConfig();
    public SettingsConfig settings = new SettingsConfig();
    public DisplayConfig display = new DisplayConfig();

	/**
	 * Filled by the listeners of the SearX subtree; its searchFields list is the source
	 * buildTermIndex reads after parsing.
	 */
	public SearchConfig searchConfig = new SearchConfig();
	
	/**
	 * The private constructor means instances only come from parse, which fills them from XML.
	 */
	private XaverConfig() {}
	
	/**
	 * Static and shared by every parse call: each SearchField start replaces it, the TermSplitter,
	 * WordWheelShowsWordsFrom, Role and QuickSearch listeners write into it, and after parsing it
	 * still points at the last field read.
	 */
	private static SearchField currentSearchField;
	/**
	 * Static index of distinct search terms; null until the first parse, then replaced by a fresh
	 * list at the end of each parse, so it always reflects the most recently parsed configuration.
	 */
	public static ArrayList<SearchTerm> searchTerms;

    /**
     * Listeners run synchronously inside Xml.parse, so all fields are filled before buildTermIndex
     * runs and before the config is returned. Besides the declared IOException and SAXException,
     * runtime exceptions thrown by listeners, for example from Long.valueOf on a non-numeric
     * appVersion, also end the call.
     */
    public static XaverConfig parse( final Context context, InputStream inputStream ) 
            throws IOException, SAXException {

        // Declared final so the anonymous listener classes below can capture and fill it.
        final XaverConfig config = new XaverConfig();

        // Collects the QuickSearch roles and the Hitlist annotation ids while parsing
        final ArrayList<Object> collectedItems = new ArrayList<Object>();

		// Each getChild call binds to exactly one path from the root; an element with the same
		// name at any other position in the document fires none of these listeners.
		RootElement root = new RootElement( "XaverPlayerConfig" );
        Element generalElem = root.getChild( "General" );
        Element interfacesElem = generalElem.getChild( "Interfaces" );

        // "authentication"
        Element authenticationElem = root.getChild( "Authentication" );
		Element authInterfaceElem = authenticationElem.getChild( "Interface" );

		// "updates"
		Element updatesElem = root.getChild( "Updates" );
		Element updateInterfaceElem = updatesElem.getChild( "Interface" );
		Element staticsElem = updatesElem.getChild( "Statics" );
		Element staticFileElem = staticsElem.getChild( "File" );

		// "userStatistics"
		Element statisticsElem = root.getChild( "UserStatistics" );


		// "settings"
		Element settingsElem = root.getChild( "Settings" );
		Element debuggingElem = settingsElem.getChild( "Debugging" );
		Element copyDocumentsElem = debuggingElem.getChild( "CopyDocumentsEachStart" );

		Element pushElem = settingsElem.getChild( "PushNotifications" );

		Element GUIElem = settingsElem.getChild( "GUI" );
		Element barTintColorElem = GUIElem.getChild( "BarTintColor" ); 
		Element showShareButtonElem = GUIElem.getChild( "ShowShareButton" );
		Element showHistoryButtonsElem = GUIElem.getChild( "ShowHistoryButtons" );
		Element showFontSelectionButtonElem = GUIElem.getChild( "ShowFontSelectionButton" );
		Element productOverviewElem = GUIElem.getChild( "ProductOverview" );
		Element showFirstPageOfProductsElem = productOverviewElem.getChild( "ShowFirstPageOfProducts" );
		Element showFirstPageOfFeedsElem = productOverviewElem.getChild( "ShowFirstPageOfFeeds" );
		
		Element feedsElem = settingsElem.getChild( "Feeds" );
		Element deleteFeedsElem = feedsElem.getChild( "DeleteFeeds" );
		Element readFeedsElem = feedsElem.getChild( "MarkFeeds" );
		Element refreshPauseElem = feedsElem.getChild( "RefreshPause" );
		
		Element productsElem = settingsElem.getChild( "Products" );
		
		Element updateConfigElem = settingsElem.getChild( "UpdateConfig" );

        Element fontConfigElem = settingsElem.getChild( "FontSize" );
        Element smallFontConfigElem = fontConfigElem.getChild( "Small" );
        Element normalFontConfigElem = fontConfigElem.getChild( "Normal" );
        Element largeFontConfigElem = fontConfigElem.getChild( "Large" );

        Element kioskElem = settingsElem.getChild( "Kiosk" );
		
		Element contentElem = settingsElem.getChild( "Content" ); 
		
		Element staticsSettingsElem = settingsElem.getChild( "Statics" );
		Element entryElem = staticsSettingsElem.getChild( "Entry" );


		// The SearX subtree feeds searchConfig: the Hitlist children set result labels, FeedSearch
		// links to a search field by id, and each SearchField builds a SearchField object with its
		// term lists.
		Element searxElem = root.getChild( "SearX" );
		Element hitlistElem = searxElem.getChild( "Hitlist" );
		Element feedHitElem = hitlistElem.getChild( "FeedHit" );
		Element productHitElem = hitlistElem.getChild( "ProductHit" );
		Element onlineSearchElem = hitlistElem.getChild( "OnlineSearch" );
		Element annotationElem = hitlistElem.getChild( "Annotation" );
		Element feedSearchElem = searxElem.getChild( "FeedSearch" );
		Element feedTermSplitterElem = feedSearchElem.getChild( "TermSplitter" );


		// Suche
		Element searchFieldElem = searxElem.getChild( "SearchField" );
		Element searchFieldTermSplitterElem = searchFieldElem.getChild( "TermSplitter" );
		Element wordWheelShowsWordsFrom = searchFieldElem.getChild( "WordWheelShowsWordsFrom" );
		Element wordWheelRole = wordWheelShowsWordsFrom.getChild( "Role" );
		Element quickSearch = searchFieldElem.getChild( "QuickSearch" );
		Element quickSearchRole = quickSearch.getChild( "Role" );
		Element queriesMayUseFields  = searchFieldElem.getChild( "QueriesUseFields" );
		Element queriesMayUseFieldsRole  = queriesMayUseFields.getChild( "Role" );



        root.setStartElementListener( new StartElementListener() {

            public void start( Attributes attributes ) {
                config.version = attributes.getValue( "version" );

            } } );

        generalElem.setStartElementListener(new StartElementListener() {

            public void start(Attributes attributes) {

                // Both flags end up true only for the value "yes" in any case; any other value or
                // a missing attribute gives false.
                config.general.isSingleProductApp = getBooleanAttribute(attributes, "isSingleProductApp", false);
                config.general.licenseCheckEnabled = getBooleanAttribute(attributes, "licenseCheckEnabled", false);

                config.general.googlePlayLicenseKey = attributes.getValue("googlePlayLicenseKey") != null ?
                        attributes.getValue("googlePlayLicenseKey") : null;

                config.general.useConfigForDebugging = attributes.getValue("useConfigForDebugging") != null ?
                        attributes.getValue("useConfigForDebugging") : null;
            }
        });
        
        interfacesElem.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
            	
				config.general.app.appName = attributes.getValue( "appName" );
				config.general.app.appNameDisplay = XaverApplication.getStringResourceByName( context, attributes.getValue( "appNameDisplay" ) );
				config.general.app.appSecret = attributes.getValue( "appSecret" );
				// Long.valueOf throws NumberFormatException when appVersion is missing or not
				// numeric, so this attribute must be present on Interfaces.
				config.general.app.appVersion = Long.valueOf( attributes.getValue( "appVersion" ) );
            } });

        authenticationElem.setStartElementListener( new StartElementListener() {
            public void start( Attributes attributes ) {

				// The required attribute must be present, since toLowerCase is called on its
				// value; lowercasing lets isLoginRequired compare case-insensitively with "never".
				config.authentication.required = attributes.getValue( "required" ).toLowerCase();
				config.authentication.denyWaitingDays = getIntAttribute( attributes, "denyWaitingDays", 0 );
				config.authentication.quitOnCancel = getBooleanAttribute( attributes, "quitOnCancel", false );
				config.authentication.showLoginWhenSaved = getBooleanAttribute( attributes, "showLoginWhenSaved", false );
				config.authentication.showLoginButtonInTableViews = getBooleanAttribute( attributes, "showLoginButtonInTableViews", false );
				// The attribute is in minutes and is converted to milliseconds in long arithmetic:
				// preserveLoginStateFor="30" gives 30 * 60 * 1000 = 1,800,000. Like appVersion, it
				// must be present and numeric.
				config.authentication.preserveLoginStateMillis = Long.valueOf( attributes.getValue( "preserveLoginStateFor" ) ) * 60 * 1000;
			 	// Unlike the other flags here this defaults to true, and the XML attribute name
			 	// differs from the field name.
			 	config.authentication.hashPasswordWithAppSecret = getBooleanAttribute( attributes, "hashPasswordWithAppSecretForIdent", true );
				config.authentication.forgotPasswordUrl = attributes.getValue( "forgotPasswordURL" );

			}
        });

        authInterfaceElem.setStartElementListener(new StartElementListener() {
    		public void start( Attributes attributes ) {
    			config.authentication.loginUrl.baseUrl = attributes.getValue("baseURL");
    			// parseUrl reads baseUrl, so it must run after the assignment; on a malformed
    			// value the url field is left as it was.
    			config.authentication.loginUrl.parseUrl();
    		}
        });

		updatesElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
			}
		} );

		updateInterfaceElem.setStartElementListener(new StartElementListener() {
			public void start( Attributes attributes ) {
				config.updates.interfaceUrl.baseUrl = attributes.getValue("baseURL");
				config.updates.interfaceUrl.parseUrl();
			}
        });

		staticsElem.setStartElementListener(new StartElementListener() {
			public void start( Attributes attributes ) {
				// A new StaticsConfig is created per Statics element, so updates.statics is null
				// until one appears. The File listener below relies on this, and element nesting
				// guarantees that Statics starts before its File children.
				config.updates.statics = new StaticsConfig();
				config.updates.statics.baseUrl = attributes.getValue("baseURL");
			}
        });

		staticFileElem.setStartElementListener(new StartElementListener() {
			public void start( Attributes attributes ) {
				// The name attribute is wrapped as a File path as it stands; no directory is
				// prepended here.
				File file = new File(attributes.getValue("name"));
				config.updates.statics.files.add(file);
			}
        });

		statisticsElem.setStartElementListener( new StartElementListener() {
    		public void start( Attributes attributes ) {
                String httpMethod = attributes.getValue("httpMethod");
                // An empty or missing httpMethod keeps the default "GET"; any given value is
                // uppercased, so "post" becomes "POST".
                if( !TextUtils.isEmpty( httpMethod ) ) {
                    config.userStatistics.httpMethod = httpMethod.toUpperCase();
                }
                config.userStatistics.sendInstalledProducts =
                        getBooleanAttribute( attributes, "sendInstalledProducts", false);
    		} } );

		copyDocumentsElem.setStartElementListener( new StartElementListener() {

			public void start( Attributes attributes ) {
				// Presence alone sets the flag: the element's attributes are ignored, and a config
				// without the element leaves it false.
				config.settings.debugging.copyDocumentsEachStart = true;
			}

		} );

		pushElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				config.settings.push.enabled = getBooleanAttribute( attributes, "enabled", false );

                config.settings.push.productNumber = ( null != attributes.getValue( "googlePlayServicesProductNumber" ) ?
                                                            attributes.getValue( "googlePlayServicesProductNumber" ) :
                                                            null );
			} } );

        
        barTintColorElem.setStartElementListener(new StartElementListener() {
        	public void start( Attributes attributes ) {
        		int r = getIntAttribute( attributes, "R", 0 );
        		int g = getIntAttribute( attributes, "G", 0 );
        		int b = getIntAttribute( attributes, "B", 0 );
        		// Missing or non-numeric channels default to 0. Color.rgb packs an opaque colour,
        		// so R=255 G=128 B=0 gives 0xFFFF8000. Without a BarTintColor element the field
        		// stays 0.
        		config.settings.gui.barTintColor = Color.rgb( r, g, b );
        	}
        } );
        
        showShareButtonElem.setStartElementListener( new StartElementListener() {
        	public void start( Attributes attributes ) {
        		// These three GUI flags are presence-only: listing the element turns the button
        		// on, and there is no way to turn it off from XML other than leaving the element
        		// out.
        		config.settings.gui.showShareButton = true;
        	} } );

        showHistoryButtonsElem.setStartElementListener( new StartElementListener() {
        	public void start( Attributes attributes ) {
        		config.settings.gui.showHistoryButtons = true;
        	} } );
        
        showFontSelectionButtonElem.setStartElementListener( new StartElementListener() {
        	public void start( Attributes attributes ) {
        		config.settings.gui.showFontSelectionButton = true;
        	} } );

        productOverviewElem.setStartElementListener( new StartElementListener() {
        	public void start( Attributes attributes ) {
        		
        		ProductOverviewConfig productOverviewConfig = config.settings.gui.productOverview;
                productOverviewConfig.showOnlyInstalledProducts =
                        getBooleanAttribute(attributes, "showOnlyInstalledProducts", false);

        		// orderBy is only replaced when given, so the default ordering clause in
        		// ProductOverviewConfig survives a missing attribute.
        		if( attributes.getValue( "orderBy" ) != null ) {
        			productOverviewConfig.orderBy = attributes.getValue( "orderBy" );
        		}
        		
        	} } );
        
        showFirstPageOfProductsElem.setStartElementListener( new StartElementListener() {
        	public void start( Attributes attributes ) {
        		config.settings.gui.productOverview.showFirstPageOfProducts = true;
        	}
        } );
        
        showFirstPageOfFeedsElem.setStartElementListener( new StartElementListener() {
        	public void start( Attributes attributes ) {
        		config.settings.gui.productOverview.showFirstPageOfFeeds = true;
        	}
        } );
        
        feedsElem.setStartElementListener( new StartElementListener() {
        	public void start( Attributes attributes ) {
        		config.settings.feeds.showFeedFilterHeader = getBooleanAttribute( attributes, "showFeedFilterHeader", false );
        		config.settings.feeds.deletable = getBooleanAttribute( attributes, "deletable", false );
        	} } );

        productsElem.setStartElementListener( new StartElementListener() {
            public void start( Attributes attributes ) {
                // Products default to deletable while feeds default to not deletable, so a missing
                // attribute has different effects on the two.
                config.settings.products.deletable = getBooleanAttribute( attributes, "deletable", true );
        } } );

        updateConfigElem.setStartElementListener( new StartElementListener() {
            public void start( Attributes attributes ) {
                // Defaults to true when the attribute is missing, but the field's own default is
                // false when no UpdateConfig element exists at all.
                config.settings.updateConfig.updateAllPossible = getBooleanAttribute( attributes, "updateAllPossible", true );
        	} } );

        fontConfigElem.setStartElementListener( new StartElementListener() {
            public void start( Attributes attributes ) {
                config.settings.font.platform = ( null != attributes.getValue( "platform" ) ?
                        attributes.getValue( "platform" ) :
                        "" );

                // The platform is kept only when it matches the device: on a tablet only "tablet"
                // survives, elsewhere only "smartphone"; any other value, or none, becomes "".
                // Each FontSize element resets it before its Small, Normal and Large children are
                // read.
                if( XaverApplication.isTablet ) {
                    config.settings.font.platform = ( config.settings.font.platform.equals( "tablet" ) ?
                                                        config.settings.font.platform :
                                                        "" );
                } else {
                    config.settings.font.platform = ( config.settings.font.platform.equals( "smartphone" ) ?
                                                        config.settings.font.platform :
                                                        "" );
                }
        } } );
        smallFontConfigElem.setStartElementListener( new StartElementListener() {
            public void start( Attributes attributes ) {
                // Sizes are taken only when the enclosing FontSize matched the device. For
                // example, a FontSize with platform="smartphone" on a tablet leaves all three
                // sizes at 100. A missing size attribute also gives 100, while a non-numeric one
                // makes parseInt throw.
                if( !config.settings.font.platform.isEmpty() ) {
                    config.settings.font.smallFont.size = Integer.parseInt( null != attributes.getValue( "size" ) ?
                            attributes.getValue( "size" ) :
                            "100" );
                }
            } } );
        normalFontConfigElem.setStartElementListener( new StartElementListener() {
            public void start( Attributes attributes ) {
                if( !config.settings.font.platform.isEmpty() ) {
                    config.settings.font.normalFont.size = Integer.parseInt( null != attributes.getValue( "size" ) ?
                            attributes.getValue( "size" ) :
                            "100" );
                }
            } } );
        largeFontConfigElem.setStartElementListener( new StartElementListener() {
            public void start( Attributes attributes ) {
                if( !config.settings.font.platform.isEmpty() ) {
                    config.settings.font.largeFont.size = Integer.parseInt( null != attributes.getValue( "size" ) ?
                            attributes.getValue( "size" ) :
                            "100" );
                }
            } } );


        kioskElem.setStartElementListener( new StartElementListener() {
            public void start( Attributes attributes ) {
                config.settings.kiosk.enabled = getBooleanAttribute( attributes, "enabled", false );

                // The file names are only read when the kiosk is enabled; otherwise they keep
                // their null defaults, even if the attributes are present.
                if( config.settings.kiosk.enabled ) {

                    config.settings.kiosk.templateFilename = ( null != attributes.getValue( "templateFilename" ) ?
                            attributes.getValue( "templateFilename" ) :
                            "" );
                    config.settings.kiosk.buildFilename = ( null != attributes.getValue( "buildFilename" ) ?
                            attributes.getValue( "buildFilename" ) :
                            "" );
                }
            } } );

        contentElem.setStartElementListener( new StartElementListener() {
        	public void start( Attributes attributes ) {

				config.settings.content.checkDeviceId = getBooleanAttribute( attributes, "checkDeviceId", false );
				config.settings.content.isEncrypted = getBooleanAttribute( attributes, "isEncrypted", false );
				config.settings.content.changeActionBarTitle = getBooleanAttribute( attributes, "changeActionBarTitle", false );
        	} } );
		
		staticsSettingsElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
            } } );
			
		entryElem.setStartElementListener(new StartElementListener() {
			public void start( Attributes attributes ) {
				StartpageEntry entry = new StartpageEntry();
			 	// The type is lowercased for later comparison, and "unknown" is used when it is
			 	// missing, matching the StartpageEntry default.
			 	entry.type = ( null != attributes.getValue( "type" ) ?
                            attributes.getValue( "type" ).toLowerCase() :
                            "unknown" );

				// target, label and sectionTitle are resolved through
				// XaverApplication.getStringResourceByName; for sectionTitle an empty string is
				// passed instead of null when the attribute is missing.
				entry.target = XaverApplication.getStringResourceByName( context, attributes.getValue( "target" ) );
				entry.label = XaverApplication.getStringResourceByName( context, attributes.getValue( "label" ) );
				entry.sectionTitle = XaverApplication.getStringResourceByName( context, ( null != attributes.getValue( "sectionTitle" ) ?
                                                                                        attributes.getValue( "sectionTitle" ) :
                                                                                        "" ) );
				entry.isStartpageEntry = getBooleanAttribute( attributes, "isStartpageEntry", false );
				// showInTOC defaults to true, so entries appear in the table of contents unless
				// the XML says otherwise; entries are appended in document order, which the
				// StartpageEntries lookups rely on.
				entry.showInTOC = getBooleanAttribute( attributes, "showInTOC", true );
				config.settings.startpageEntries.entries.add( entry );
			} } );

		deleteFeedsElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				// Only the raw SQL text is stored here; nothing is checked or run while parsing.
				config.settings.feeds.deleteSql = new SqlQuery( attributes.getValue( "sql" ) );
			} } );
		
		readFeedsElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				config.settings.feeds.readSql = new SqlQuery( attributes.getValue( "sql" ) );
			} } );
		
		refreshPauseElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				// Defaults to 3600 seconds (one hour) when the attribute is missing or not
				// numeric, the same as RefreshPauseConfig's default.
				config.settings.feeds.refreshPause.seconds = getIntAttribute( attributes, "seconds", 60 * 60 );
			} } );
		
		searxElem.setStartElementListener(  new StartElementListener() {
			public void start( Attributes attributes ) {
				// A missing or non-numeric timeoutSeconds gives 0.
				config.searchConfig.timeoutSeconds = getIntAttribute( attributes, "timeoutSeconds", 0 );
			} } );

		searchFieldElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				// A new SearchField is created for every SearchField element and becomes the
				// target of all its child listeners until the next one starts.
				currentSearchField = new SearchField();

				currentSearchField.searchFieldId = attributes.getValue("id");
				currentSearchField.label = XaverApplication.getStringResourceByName( context, attributes.getValue("label") );
				currentSearchField.groupLabel = XaverApplication.getStringResourceByName( context, attributes.getValue("groupLabel") );
				currentSearchField.placeholder = XaverApplication.getStringResourceByName( context, attributes.getValue("placeholder") );
				// The attribute is read under the name "useForHighlightning" as written;
				// getDefaultSearchField later returns the first field with this flag set.
				currentSearchField.useForHighlighting = getBooleanAttribute( attributes, "useForHighlightning", false );
				// The field is added to the list before its operators are set; since the list
				// holds the same object, the assignments below are still visible through it.
				config.searchConfig.searchFields.add(currentSearchField);

				// termLookup is lowercased so that it matches the QueryOperators map keys; the
				// default "none" has no key in those maps.
				currentSearchField.queryOperators.operator = attributes.getValue("termLookup") != null ?
                                                                attributes.getValue("termLookup").toLowerCase() :
                                                                "none";
				// termOperator is uppercased, so "and" in the XML still satisfies isAndOperator; a
				// missing value gives OR.
				currentSearchField.termOperator = attributes.getValue("termOperator") != null ?
                                                    attributes.getValue("termOperator").toUpperCase() :
                                                    SearchField.OR_OPERATOR;

			} } );

		searchFieldTermSplitterElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				// A field without a TermSplitter child keeps splitter null; when the child is
				// present, a fresh splitter reads its noSplitCharacters.
				currentSearchField.splitter = new NoSplitCharacters();
				currentSearchField.splitter.readAttributes(attributes);
			} } );

		wordWheelShowsWordsFrom.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				// The word wheel limit defaults to 3 when missing or not numeric.
				currentSearchField.termLimit.limit = getIntAttribute( attributes, "limit", 3 );
			} } );

		wordWheelRole.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				// Word wheel roles carry only a name; their weight stays at the SearchTerm default
				// of 1.
				currentSearchField.termLimit.terms.add( new SearchTerm(attributes.getValue("name")) );
			} } );

		queriesMayUseFieldsRole.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				SearchTerm term = new SearchTerm(attributes.getValue("name"));
				// Roles under QueriesUseFields carry a weight, defaulting to 1 when missing or not
				// numeric.
				term.weight = getIntAttribute( attributes, "weight", 1 );
				currentSearchField.termList.terms.add( term );
			} } );


        quickSearch.setStartElementListener(new StartElementListener() {
                    public void start(Attributes attributes) {
				        // collectedItems is shared with the Hitlist annotation ids. Clearing it here
				        // keeps earlier roles or ids out of this field's QuickSearch terms.
				        collectedItems.clear();
                    }
                }
        );

        quickSearchRole.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // RegsubTerm is a non-static inner class, so it has to be created through the
                // config instance.
                RegsubTerm subterm = config.new RegsubTerm(attributes.getValue("name"));
                subterm.regsub = attributes.getValue("regsub");
			    collectedItems.add(subterm);
            }
        });

        quickSearch.setEndElementListener(new EndElementListener(){
					public void end() {
                    // The collected roles replace any earlier array on the current field. toArray
                    // into a RegsubTerm[] would throw ArrayStoreException if a String annotation
                    // id were still in the list, which is why the list is cleared at the start of
                    // QuickSearch. A field without QuickSearch keeps its empty array.
                    currentSearchField.regsubTerms.regsubTerms = collectedItems.toArray(new RegsubTerm[collectedItems.size()]);
		}});

		hitlistElem.setStartElementListener( new StartElementListener() {
								   public void start( Attributes attributes ) {
								       // Clearing here starts the annotation ids of this Hitlist
								       // from an empty list, so QuickSearch roles from earlier
								       // SearchField elements do not remain among them.
								       collectedItems.clear();
									   }
								});

		annotationElem.setStartElementListener( new StartElementListener() {
			public void start( Attributes attributes ) {
				// Appends the raw id string, which is null when the attribute is missing.
				collectedItems.add(attributes.getValue("id"));
			} } );

        feedSearchElem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				String searchFieldId = attributes.getValue("searchFieldId");

				if (!TextUtils.isEmpty(searchFieldId)) {
					// Matching is case-insensitive, and only fields whose SearchField elements
					// came earlier in the document can match. The loop does not stop at the first
					// hit, so with duplicate ids the last matching field wins; with no match
					// searchFieldRef.searchField keeps its previous value.
					for (SearchField field : config.searchConfig.searchFields) {
						if (!TextUtils.isEmpty(field.searchFieldId) && field.searchFieldId.equalsIgnoreCase(searchFieldId) ) {
							config.searchConfig.searchFieldRef.searchField = field;
						}
					}
				}

			} } ) ;

        feedTermSplitterElem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// A new splitter is created for each TermSplitter under FeedSearch and stored on
				// searchFieldRef, separate from any per-field splitter.
				config.searchConfig.searchFieldRef.splitter = new NoSplitCharacters();
				config.searchConfig.searchFieldRef.splitter.readAttributes(attributes);
			} } ) ;

        feedHitElem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// title and subtitle override the feed hit keys only when present; otherwise the
				// defaults "title" and "date" remain.
				config.searchConfig.labels.titleFields.titleKey = attributes.getValue("title") != null ? attributes
						.getValue("title") : config.searchConfig.labels.titleFields.titleKey;
				config.searchConfig.labels.titleFields.dateKey = attributes.getValue("subtitle") != null ? attributes
						.getValue("subtitle") : config.searchConfig.labels.titleFields.dateKey;

			} } ) ;

		productHitElem.setStartElementListener(new StartElementListener() {

				public void start( Attributes attributes ) {
					// Same override rule for product hits: the defaults "pagetitle" and an empty
					// suffix remain unless the attributes are given.
					config.searchConfig.labels.pageTitleFields.pageTitleKey = attributes.getValue( "title" ) != null ?
                            attributes.getValue( "title" ) :
                            config.searchConfig.labels.pageTitleFields.pageTitleKey;

					config.searchConfig.labels.pageTitleFields.pageTitleSuffix = attributes.getValue( "subtitle" ) != null ?
                            attributes.getValue( "subtitle" ) :
                            config.searchConfig.labels.pageTitleFields.pageTitleSuffix;

				} } );
		onlineSearchElem.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					// A new ExternalLink replaces any earlier one for each OnlineSearch element,
					// so labels.externalLink is null only when the element is absent.
					config.searchConfig.labels.externalLink =
                            config.new ExternalLink();

					config.searchConfig.labels.externalLink.sectionTitle = XaverApplication.getStringResourceByName( context,
                            attributes.getValue( "sectionTitle" ) );
					config.searchConfig.labels.externalLink.display = XaverApplication.getStringResourceByName( context,
                            attributes.getValue( "display" ) );
					config.searchConfig.labels.externalLink.url = attributes.getValue( "url" );

				} } ) ;

        // The listeners above fire during this call, in document order, so every field is filled
        // when it returns.
        Xml.parse( inputStream, Xml.Encoding.UTF_8, root.getContentHandler() );
		// Must run after parsing, because it reads the term lists that the SearchField listeners
		// have just filled.
		config.buildTermIndex();

		return config;

	}

    /**
     * Helper method to add a term to a list only if a term with the same name isn't already on
     * the list.
     * @param terms The list to add the new term to.
     * @param term A new search term.
     */
    private static void addUniqueTerm( List<SearchTerm> terms, SearchTerm term ) {
        
        // A linear scan by exact name, so the first term seen with a name is kept with its weight
        // and later ones are dropped. For example, if "title" arrives first from a word wheel role
        // with weight 1 and then from QueriesUseFields with weight 5, the index keeps weight 1.
        for ( SearchTerm existingTerm : terms ) {
            if ( existingTerm.name.equals( term.name) ) {
                return;
            }
        }

        terms.add( term );
    }

    /**
     * Tries to parse an Integer from XML attributes, returns the passed default value
     * if parsing has not been possible.
     * 
     * @param attributes XML attributes
     * @param attributeName Name of the attribute for which parsing should be tried.
     * @param defaultValue Value to be returned if the expected Integer could not be parsed
     * from the attribute.
     * @return Integer generated from the XML attribute.
     */
    private static Integer getIntAttribute( Attributes attributes, String attributeName, Integer defaultValue ) {
    	
    	Integer value;
    	try {
    		// Integer.valueOf throws NumberFormatException both for non-numeric text and for a
    		// missing attribute (a null value), so both cases return the default: "12" gives 12,
    		// while "abc" or no attribute gives defaultValue.
    		value = Integer.valueOf( attributes.getValue( attributeName ) );
    	} 
    	catch( NumberFormatException e ) {
    		value = defaultValue;

    		new StringBuilder( "Konnte Integer aus Konfiguration nicht lesen, " );
    		( new StringBuilder() ).append( "setze Standardwert, attributeName=" )
    			.append( attributeName )
    			.append( ", value=" )
    			.append( attributes.getValue( attributeName ) )
    			.append( ", defaulValue=" )
    			.append( defaultValue );
    			
    	}
    	return value;
    }

    /**
     * Returns the boolean attribute value of a passed attribute name.
     * 
     * @param attributes XML attributes
     * @param attributeName Name of the attribute to be read.
     * @param defaultValue Default value to be returned if the attribute does not exist in
     * the configuration.
     * @return Parsed attribute value or default value if the attribute does not exist
     * in the configuration.
     */
    private static boolean getBooleanAttribute( Attributes attributes, String attributeName, boolean defaultValue ) {
    	
    	String attrString = attributes.getValue( attributeName );
    	
    	if ( null == attrString ) {
    		return defaultValue;
    	}
    	
    	// Only "yes", in any case, counts as true: "YES" gives true, but "true" or "1" give false.
    	// The default applies only when the attribute is missing.
    	if ( attrString.toLowerCase().equals( "yes" ) ) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Assembles technical term names from multiple query operator fields and populates
     * the global searchTerms field from their values.
     */
    private void buildTermIndex() {

		// A new list replaces the static index on every parse. It is filled field by field, taking
		// word wheel terms first, then QueriesUseFields terms, then QuickSearch terms, and this
		// order decides which duplicate survives in addUniqueTerm.
		searchTerms = new ArrayList<SearchTerm>();
        for ( SearchField searchField : searchConfig.searchFields ) {
                        
			for ( SearchTerm wordWheelTerm : searchField.termLimit.terms ) {
				addUniqueTerm( searchTerms, wordWheelTerm );
			}
			for ( SearchTerm queriesUseFieldsTerm : searchField.termList.terms ) {
				addUniqueTerm( searchTerms, queriesUseFieldsTerm );
			}
            // RegsubTerm extends SearchTerm, so quick search terms enter the index directly and
            // keep their regsub value.
            for ( SearchTerm quickSearchTerm : searchField.regsubTerms.regsubTerms ) {
                addUniqueTerm( searchTerms, quickSearchTerm );
            }
        }
    }
    
    public final boolean isLoginRequired() {
    	// Any value other than "never" counts as required; since parse lowercases the attribute,
    	// "Never" also disables login.
    	return !this.authentication.required.equals("never");
    }
    
	public final class GeneralConfig {
		
		public AppInfo app = new AppInfo();
		public boolean isSingleProductApp = false;
		public String googlePlayLicenseKey = null;
        public boolean licenseCheckEnabled = false;
        public String useConfigForDebugging = null;
	}
	
	
	public final class AppInfo {
		
		public String appName;
		public String appNameDisplay;
		public String appSecret;
		public long appVersion;
		
	}
	
	public final class AuthConfig {
		
		/**
		 * Stays "never" when there is no Authentication element, so isLoginRequired returns false
		 * in that case.
		 */
		public String required = "never";
		public int denyWaitingDays;
		
		public UrlConfig loginUrl = new UrlConfig();
		
		public boolean quitOnCancel;
		public boolean showLoginWhenSaved;
		public boolean showLoginButtonInTableViews;
		public long preserveLoginStateMillis;
		public boolean hashPasswordWithAppSecret;
		public String forgotPasswordUrl;
		
		public final long getDenyWaitingMillis() {
			// The long literals keep the product in long arithmetic; in int arithmetic anything
			// beyond about 24 days would overflow. For example, 2 days gives 2 * 86,400,000 =
			// 172,800,000 ms.
			return this.denyWaitingDays * 24L * 60L * 60L * 1000L;
		}
		
	}
	
	public final class UrlConfig {
		
		public String baseUrl;
		
		/**
		 * Reads the string representation of this URL and
		 * instantiates the @url member.
		 */
		final void parseUrl() {
			
			try {
				// On MalformedURLException the url field keeps its previous value, which for a
				// fresh UrlConfig is null.
				this.url = new URL( this.baseUrl );
			} 
			catch ( MalformedURLException e ) {
				new StringBuilder( "Konnte URL-Objekt nicht aus der Konfiguration bauen, url=" ).append( this.baseUrl );
			}
		}
		
		public URL url;
	}
	
	public final class UpdatesConfig {
		
		public UrlConfig interfaceUrl = new UrlConfig();
		/**
		 * Stays null unless the Updates element has a Statics child.
		 */
		public StaticsConfig statics = null;
		
	}
	
	public static final class StaticsConfig {
		
		public String baseUrl = null;
		public ArrayList<File> files = new ArrayList<File>();
		
	}
	
	public final class StatisticsConfig {
		
   		/**
   		 * Used when UserStatistics is absent or its httpMethod attribute is empty.
   		 */
   		public String httpMethod = "GET";
		public boolean sendInstalledProducts = false;
		
	}
	
	public final class SettingsConfig {
		
		public DebugConfig debugging = new DebugConfig();
		public PushConfig push = new PushConfig();
		public GuiConfig gui = new GuiConfig();
		public FeedsConfig feeds = new FeedsConfig();
		public ProductsConfig products = new ProductsConfig();
        public UpdateConfig updateConfig = new UpdateConfig();
		public ContentConfig content = new ContentConfig();
		public StartpageEntries startpageEntries = new StartpageEntries();
        public FontConfig font = new FontConfig();
        public KioskConfig kiosk = new KioskConfig();
        public SearchHighlightConfig searchHighlight = new SearchHighlightConfig();

	}

	/**
	 * Nothing in the config file sets this: pages are installed as the server sends them.
	 */
	public final class SearchHighlightConfig {

		public boolean enabled = false;

	}

	/**
	 * Nothing in the config file sets this: a TOC path starts at the root list.
	 */
	public final class DisplayConfig {

		public boolean skipRoot = false;

	}
	
	public final class DebugConfig {
		
		public boolean copyDocumentsEachStart = false;
		
	}
	
	public final class PushConfig {
		
		public boolean enabled = false;
		public String productNumber = null;
		
	}
	
	public final class GuiConfig {
		
		/**
		 * Stays 0 without a BarTintColor element, which as a packed colour is fully transparent
		 * black.
		 */
		public int barTintColor;
		public ProductOverviewConfig productOverview = new ProductOverviewConfig();
		public boolean showShareButton = false;
		public boolean showHistoryButtons = false;
		public boolean showFontSelectionButton = false;
		
	}
	
	public final class ProductOverviewConfig {
		
		public boolean showFirstPageOfProducts = false;
		public boolean showFirstPageOfFeeds = false;
		public boolean showOnlyInstalledProducts = false;
		/**
		 * An SQL ordering clause that is kept as it stands unless ProductOverview supplies
		 * orderBy.
		 */
		public String orderBy = "display COLLATE UNICODE ASC";
		
	}
	
	public final class FeedsConfig {

		public boolean showFeedFilterHeader = false;
		public boolean deletable = false;
		public SqlQuery readSql = null;
		public SqlQuery deleteSql = null;
		public RefreshPauseConfig refreshPause = new RefreshPauseConfig();
		
	}
	
	public final class ProductsConfig {
		
		public boolean deletable = true;
		
	}

    public final class UpdateConfig {

        public boolean updateAllPossible;

    }
	
	public final class RefreshPauseConfig {
		
		/**
		 * One hour, the same default that the RefreshPause listener uses when its attribute is
		 * missing or not numeric.
		 */
		public int seconds = 60 * 60;
		
	}
	
	public final class ContentConfig {
		
		public boolean checkDeviceId = false;
		public boolean isEncrypted;
		public boolean changeActionBarTitle;
		
	}
	
	public final class StartpageEntries {
		
		public ArrayList<StartpageEntry> entries = new ArrayList<StartpageEntry>();

		public final StartpageEntry getStartpageEntry() {
			// Returns the first flagged entry in document order, or null when no entry is flagged.
			for ( StartpageEntry entry : this.entries ) {
				if ( entry.isStartpageEntry ) {
					return entry;
				}
			}
			return null;
		}
		
		public final StartpageEntry findEntryByTarget( String target ) {
			for ( StartpageEntry entry : this.entries ) {
				// Targets are compared case-insensitively; the first match in document order is
				// returned, and null when none matches.
				if ( entry.target. equalsIgnoreCase( target ) ) {
					return entry;
				}
			}
			return null;
		}
		
		public final List<String> getSectionTitles() {
			
			// Collects distinct section titles in the order of their first appearance; for entries
			// in sections A, B, A the result is [A, B].
			List<String> sectionTitles = new ArrayList<String>();
			for ( StartpageEntry entry : this.entries ) {
				if ( !sectionTitles.contains( entry.sectionTitle ) ) {
					sectionTitles.add( entry.sectionTitle );
				}
			}
			return sectionTitles;
		}
		
		
	}
	
	public static final class StartpageEntry {

		public String type = "unknown";
		public String target = null;
		public String label = null;
		public String sectionTitle = null;
		public boolean isStartpageEntry = false;
		public boolean showInTOC = true;
		
	}
	
	public final class SearchConfig {
		
		public List<SearchField> searchFields = new ArrayList<SearchField>();
		public ListingFields labels = new ListingFields();
		public int timeoutSeconds = 0; 
		public SearchFieldRef searchFieldRef = new SearchFieldRef();
		public TermConfig termConfig = new TermConfig();
		
		public final SearchField getDefaultSearchField() {
			
			// Returns the first field with useForHighlighting set, in document order, or null if
			// none has it.
			for ( SearchField searchField : this.searchFields ) {
				if ( searchField.useForHighlighting ) {
					return searchField;
				}
			}
			return null;
		}
	}

	
	/**
	 * The pages column that holds the purchase ids (PagesTable.getArtNr); no synonym column.
	 */
	public static final class TermConfig {

		public TermColumn term = new TermColumn();
	}

	public static final class TermColumn {

		public String column = "m_ArtNr";
		public String synonymColumn = null;
	}

	public static final class SearchFieldRef {
		
		/**
		 * Set by the FeedSearch listener when its searchFieldId matches a parsed field; otherwise
		 * it stays null.
		 */
		public SearchField searchField = null;
		public NoSplitCharacters splitter = null;
	}
	

	public final class ListingFields {
		
		public TitleDateFields titleFields = new TitleDateFields();
		public PageTitleFields pageTitleFields = new PageTitleFields();
		public ExternalLink externalLink = null;
	}
	
	public final class PageTitleFields {
				
		public String pageTitleKey = "pagetitle";
		public String pageTitleSuffix = "";

	}

	public final class TitleDateFields {
		
		public String titleKey = "title";
		public String dateKey = "date";
		
	}

	public final class ExternalLink {
		
		public String sectionTitle;
		public String display;
		public String url;
	}
	

	public static final class SearchField {
		
		public static String AND_OPERATOR = "AND";
		public static String OR_OPERATOR = "OR";
		
		public String searchFieldId = null;
		public String label = null;
		public String groupLabel = null;
		public String placeholder = null;
		public boolean useForHighlighting = false;
		public String termOperator = OR_OPERATOR;
		
		public NoSplitCharacters splitter = null;
		public QueryOperators queryOperators = new QueryOperators();
		public TermLimitConfig termLimit = new TermLimitConfig();
		public TermList termList = new TermList();
		public RegsubTermList regsubTerms = new RegsubTermList();
		public String enteredSearchTerm = null;
		
		public final boolean isAndOperator() {
			return this.termOperator.equals( AND_OPERATOR );
		}
		
	}
	
	public static final class QueryOperators {
		
		/**
		 * All three maps use the same keys as translateOperator's results. REGEX_PATTERNS wraps a
		 * quoted term, so "prefix" with "haus" becomes the regex \b(\Qhaus\E).
		 */
		public static final Map<String, String> REGEX_PATTERNS;
		public static final Map<String, String> SQL_OPERATORS;
		public static final Map<String, String> SQL_WILDCARDS;
		static {
			Map<String, String> pm = new HashMap<String, String>();
			pm.put( "wholeword", "\\b(%s)\\b" );
			pm.put( "contains", "(%s)" );
			pm.put( "prefix", "\\b(%s)" );
			pm.put( "postfix", "(%s)\\b" );
			
			REGEX_PATTERNS = Collections.unmodifiableMap( pm );
			
			Map<String, String> ops = new HashMap<String, String>();
			// Whole-word lookups use equality and the others use LIKE; SQL_WILDCARDS supplies the
			// matching bound value.
			ops.put( "wholeword", " = ?" );
			ops.put( "contains", " LIKE ?" );
			ops.put( "prefix", " LIKE ?" );
			ops.put( "postfix", " LIKE ?" );

			SQL_OPERATORS = Collections.unmodifiableMap( ops );
			
			Map<String, String> wc = new HashMap<String, String>();
			// In String.format "%%" prints a literal percent sign, so "contains" with "abc" gives
			// "%abc%", "prefix" gives "abc%" and "postfix" gives "%abc".
			wc.put( "wholeword", "%s");
			wc.put( "contains", "%%%s%%" );
			wc.put( "prefix", "%s%%" );
			wc.put( "postfix", "%%%s");
			
			SQL_WILDCARDS = Collections.unmodifiableMap( wc );
		}
		

		/**
		 * The lowercased termLookup attribute is stored here; "none" is kept when the attribute is
		 * missing.
		 */
		public String operator = "none";
		
		/**
		 * Strips any asterisks from the leading and trailing edge of this term.
		 * @param term String to be stripped
		 * @return Stripped string
		 */
		public static String stripWildcards( String term) {
			
			if ( TextUtils.isEmpty( term ) ) return term;

			String wcStripped = term;

			// At most one asterisk is removed from each end: "**a*" becomes "*a", and "*" becomes
			// "", which the length check on the next step guards.
			if ( wcStripped.charAt(0) == '*') {
				wcStripped = wcStripped.substring(1);
			}

			if ( wcStripped.length() > 0 && wcStripped.charAt( wcStripped.length() - 1 ) == '*') {
				wcStripped = wcStripped.substring( 0, wcStripped.length() - 1 );
			}

			return wcStripped;
		}
		
		public final String translateOperator( String term, String termType ) {
			
			// Term types other than "term" are returned unchanged and are used directly as the
			// operator key.
			if ( !termType.equals( "term" ) ) {
				return termType;
			}
			
			if ( TextUtils.isEmpty( term ) ) {
				return "none";
			}
			
			if ( this.operator.equals( "contains" ) ) {
				// this type does not consider asterisks
				return this.operator;
			}
			
			// The raw term is checked, so a single "*" counts as both leading and trailing.
			boolean leadingAsterisk = term.charAt(0) == '*';
			boolean trailingAsterisk = term.charAt( term.length() - 1 ) == '*';
			
			// With prefix, "*haus" widens to contains while "haus*" stays prefix. With wholeword,
			// "*haus*" gives contains, "*haus" gives postfix and "haus*" gives prefix; without
			// asterisks the configured operator is returned.
			if ( this.operator.equals( "prefix" ) ) {
				if ( leadingAsterisk ) return "contains";				
			}
			else if ( this.operator.equals( "wholeword" ) ) {
				
				if ( leadingAsterisk && trailingAsterisk ) return "contains";
				else if ( leadingAsterisk ) return "postfix";
				else if ( trailingAsterisk ) return "prefix";
			}
			else return "none";
			return this.operator;
		}
		
		public final Set<Pattern> buildPatterns ( List<String> terms, String termType ) {
			
			// Pattern does not override equals, so the set does not merge equal terms; each
			// non-empty term adds its own pattern.
			Set<Pattern> patterns = new HashSet<Pattern>();
			
			for ( String termWithAsterisks : terms ) {
		
				// strip asterisks
				String wcStripped = stripWildcards( termWithAsterisks );
				
				// Terms that are empty or consist only of stripped asterisks produce no pattern.
				if ( TextUtils.isEmpty( wcStripped ) ) {
					continue;
				}
				
				// The operator is worked out from the raw term, which still has its asterisks,
				// while the pattern is built from the stripped term. For example, wholeword with
				// "*haus" gives postfix and the regex (\Qhaus\E)\b.
				String translatedTerm = translateOperator( termWithAsterisks, termType );
				String pattern = REGEX_PATTERNS.get( translatedTerm );
				if ( pattern == null ) {
					// A key with no pattern, such as "none", falls back to an empty format; the
					// compiled empty regex matches at every position.
					pattern = "";
				}
				
				// Pattern.quote makes any regex characters in the term match literally; the flags
				// make matching case-insensitive, including non-ASCII letters.
				patterns.add( Pattern.compile( String.format( 
						pattern, 
						Pattern.quote( wcStripped ) ), 
						Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE ) );
			}
			
			return patterns;
		}
		
	}
	
	public static final class NoSplitCharacters {
		/**
		 * Starts empty, so a TermSplitter without noSplitCharacters leaves no characters exempt.
		 */
		public char[] noSplitChars = new char[0];
		
		final void readAttributes( Attributes attributes ) {
			String noSplit = attributes.getValue("noSplitCharacters");
			// Each character of the attribute value becomes one entry; a missing attribute keeps
			// the current array.
			if ( noSplit != null ) this.noSplitChars = noSplit.toCharArray();
		}
		
	}
	
	public static final class TermLimitConfig {

		public int limit = 3;
		public List<SearchTerm> terms = new ArrayList<SearchTerm>();
		
	}
	
	public static final class TermList {
		
		public List<SearchTerm> terms = new ArrayList<SearchTerm>();
	}
	
	public static final class RegsubTermList {
		
		/**
		 * Starts as an empty array so buildTermIndex can iterate fields that have no QuickSearch
		 * element.
		 */
		public RegsubTerm[] regsubTerms = new RegsubTerm[0];
	}
	
	public static class SearchTerm {
		
		public String name;
		/**
		 * Only QueriesUseFields roles set a weight; other terms keep 1.
		 */
		public int weight = 1;
		
		public SearchTerm( String name ) {

			this.name = name;
		}
	}
	
	/**
	 * A non-static inner class, so every instance is bound to the XaverConfig that created it, as
	 * in config.new RegsubTerm.
	 */
	public final class RegsubTerm extends SearchTerm {
		
		/**
		 * Taken from the QuickSearch Role's regsub attribute as it stands; null when the attribute
		 * is missing.
		 */
		public String regsub;
		
		public RegsubTerm( String name ) {
			super( name );
		}
	}
	
	public static final class SqlQuery {

		public String sql;

		public SqlQuery( String sql) {

			this.sql = sql;

		}
	}

 	public final class KioskConfig {

		public boolean enabled;
		public String templateFilename;
		public String buildFilename;
 	}

 	public final class FontConfig {

		/**
		 * An empty platform means the FontSize element did not match the device, and then the size
		 * children are ignored.
		 */
		public String platform = "";
		public SmallFontSize smallFont = new SmallFontSize();
		public NormalFontSize normalFont = new NormalFontSize();
		public LargeFontSize largeFont = new LargeFontSize();

		public final class SmallFontSize {
			public int size = 100;
		}
		public final class NormalFontSize {
			public int size = 100;
		}
		public final class LargeFontSize {
			public int size = 100;
		}
	}
	
}
