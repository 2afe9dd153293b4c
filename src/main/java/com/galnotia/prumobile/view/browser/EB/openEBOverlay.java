/*
 * Holds one JavaScript snippet, returned by toString, that defines a page function named
 * goToEBEFolder.
 */
package com.galnotia.prumobile.view.browser.EB;

public enum  openEBOverlay {
    //enum type goToEBEFolder javascript code
    goToEBEFolder() {
        @Override
        public String toString(){
            // The script builds a loading-page address from the current page's origin plus a guid,
            // calls appendLocaleStorageArray with popupNames, and submits the form with id ebForm;
            // the page must already define guid and appendLocaleStorageArray.
            return "goToEBEFolder = function() {\n" +
                "\tvar connectSybase = \"\";\n" +
                "\n" +
                "\t\tif (connectSybase != \"failed\") {\n" +
                "\t\t\tvar uuid = guid();\n" +
                "\t\t\tvar curl = window.location.href;\n" +
                "\t\t\tvar arr = curl.split(\"/\");\n" +
                "\t\t\tvar res = arr[0] + \"//\" + arr[2];\n" +
                "\t\t\tvar burl = '/sesv/resources/html/ebLoading.html?uuid=';\n" +
                "\t\t\tvar tmpurl = burl.concat(uuid);\n" +
                "\t\t\tvar turl = res.concat(tmpurl);\n" +
                "\t\t\tappendLocaleStorageArray(\"popupNames\", \"_popup\", false);\n" +
                "\t\t\tdocument.getElementById('ebForm').submit();\n" +
                "\t\t}\n}";
        }
    };

}
