/*
 * Product, company and version constants; SiteUserInfo builds the version part of its
 * documentation URLs from several of them.
 */
package welrovik.ding.client;

/**
 * Product and version constants.
 */
public class Version {
   public static final String PRODUCT_NAME = "Ding!";
   public static final String COMPANY_NAME = "Examplesoft, Inc.";

   public static final String COPYRIGHT = "Copyright © 1997,8";
   public static final String HUMAN_READABLE_VERSION = "2.0 Beta 1";
   public static final String MAJOR_VERSION = "2";
   public static final String MINOR_VERSION = "0";
   /**
    * Left out of that URL version, which joins major, minor, beta and alpha into v20b1.
    */
   public static final String MICRO_VERSION = "0";
   //empty for none, else b#
   public static final String BETA_VERSION = "b1";
   /**
    * Empty, so it adds nothing to that version.
    */
   public static final String ALPHA_VERSION = "";
   public static final int BUILD_NUMBER = 102;

   public static final String BUILD_TYPE = "Beta Candidate";

}
