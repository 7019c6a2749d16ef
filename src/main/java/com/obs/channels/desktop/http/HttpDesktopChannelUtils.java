/*
 * Builds the XStream instance that turns desktop channel messages into XML and back. createXStream
 * wraps a reflection provider that tolerates element names with no matching field. It then turns
 * off object references, applies XStream's default security with a wildcard allowance for types
 * under com.obs, and calls aliasXStream. aliasXStream gives each listed class an element name
 * equal to its fully qualified name. aliasXStream is public, so a caller holding its own XStream
 * can apply the same aliases.
 */
package com.obs.channels.desktop.http;

import com.obs.channels.desktop.data.AcknowledgeFileRequest;
import com.obs.channels.desktop.data.AcknowledgeFileResponse;
import com.obs.channels.desktop.data.ApplicationUpdate;
import com.obs.channels.desktop.data.AuthenticateRequest;
import com.obs.channels.desktop.data.AuthenticateResponse;
import com.obs.channels.desktop.data.AuthenticateUserRequest;
import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.data.ChangePasswordRequest;
import com.obs.channels.desktop.data.CheckUpdatesRequest;
import com.obs.channels.desktop.data.ComponentLibrary;
import com.obs.channels.desktop.data.ConnectRequest;
import com.obs.channels.desktop.data.DataImportService;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.DesktopContact;
import com.obs.channels.desktop.data.DesktopProfile;
import com.obs.channels.desktop.data.DesktopWebService;
import com.obs.channels.desktop.data.DownloadComponentRequest;
import com.obs.channels.desktop.data.DownloadFileRequest;
import com.obs.channels.desktop.data.DownloadService;
import com.obs.channels.desktop.data.EncryptionParameters;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.channels.desktop.data.GetCredentialsRequest;
import com.obs.channels.desktop.data.LoginRequest;
import com.obs.channels.desktop.data.SFTReceiveService;
import com.obs.channels.desktop.data.SFTSendFileUpload;
import com.obs.channels.desktop.data.SFTSendService;
import com.obs.channels.desktop.data.SaveCredentialsRequest;
import com.obs.channels.desktop.data.Session;
import com.obs.channels.desktop.data.SetupBankRequest;
import com.obs.channels.desktop.data.SetupUserRequest;
import com.obs.channels.desktop.data.SynchronizeRequest;
import com.obs.channels.desktop.data.SynchronizeResponse;
import com.obs.channels.desktop.data.TokenRegistrationConfirmationRequest;
import com.obs.channels.desktop.data.TokenRegistrationRequest;
import com.obs.channels.desktop.data.TokenRegistrationResponse;
import com.obs.channels.desktop.data.UploadFileResponse;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.channels.desktop.data.WebApplication;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.xml.JDomDriver;

public final class HttpDesktopChannelUtils {

    /**
     * Each call builds a fresh provider and XStream; no instance is shared between calls.
     */
    protected static XStream createXStream() {
        // Provider that lets reading proceed when an incoming element names a field the target
        // object lacks. The overrides below check the object's runtime class themselves instead of
        // relying on the definedIn argument.
        ReflectionProvider reflectionProvider = new PureJavaReflectionProvider() {
            // Reports every field as defined, so no field name is rejected at this check;
            // writeField and getFieldType then do the real lookup.
            @Override
            public boolean fieldDefinedInClass(String fieldName, Class definedIn) {
                return true;
            }

            // Looks the field up on the object's runtime class rather than the passed definedIn,
            // and writes the value only when that lookup finds it; otherwise the value is silently
            // discarded.
            @Override
            public void writeField(Object object, String fieldName, Object value, Class definedIn) {
                final Class objectClass = object.getClass();                      
                if(super.fieldDefinedInClass(fieldName, objectClass)){
                    super.writeField(object, fieldName, value, objectClass);    
                }                      
            }

            // Gives the unmarshaller a type to read each element as, even for a field the object
            // lacks.
            @Override
            public Class getFieldType(Object object, String fieldName, Class definedIn) {
                final Class objectClass = object.getClass();                                
                if(super.fieldDefinedInClass(fieldName, objectClass)){
                    return super.getFieldType(object, fieldName, definedIn);
                }
                else{
                    // Absent fields are typed as String so their text content can still be read;
                    // writeField then drops the result.
                    return String.class;    
                }                       
            }
        };


        // JDOM does the XML parsing and writing, with the custom provider in place of XStream's
        // default reflection.
        XStream xs = new XStream(reflectionProvider, new JDomDriver());
        // NO_REFERENCES writes every occurrence of a shared object in full rather than as a
        // reference, so a cyclic object graph causes XStream to throw instead of being written.
        xs.setMode(XStream.NO_REFERENCES);

        // Default security blocks types that are not explicitly permitted, and installing it
        // clears any earlier permissions. The wildcard must therefore come after it; it admits
        // com.obs and all subpackages, which covers every aliased class.
        XStream.setupDefaultSecurity(xs);
        xs.allowTypesByWildcard(new String[]{"com.obs.**"});

        aliasXStream(xs);

        return xs;
    }

    /**
     * Registers each alias from a package prefix plus a simple name. The helpers only concatenate
     * strings, so a misspelt name produces an alias that matches no class without raising any
     * error.
     */
    public static void aliasXStream(XStream xs) {
        xs.alias(builDataClass("AcknowledgeFileRequest"), AcknowledgeFileRequest.class);
        xs.alias(builDataClass("AcknowledgeFileResponse"), AcknowledgeFileResponse.class);
        xs.alias(builDataClass("ApplicationUpdate"), ApplicationUpdate.class);
        xs.alias(builDataClass("AuthenticateRequest"), AuthenticateRequest.class);
        xs.alias(builDataClass("AuthenticateResponse"), AuthenticateResponse.class);
        xs.alias(builDataClass("AuthenticateUserRequest"), AuthenticateUserRequest.class);
        xs.alias(builDataClass("BankProfile"), BankProfile.class);
        xs.alias(builDataClass("ChangePasswordRequest"), ChangePasswordRequest.class);
        xs.alias(builDataClass("CheckUpdatesRequest"), CheckUpdatesRequest.class);
        xs.alias(builDataClass("ConnectRequest"), ConnectRequest.class);
        xs.alias(builDataClass("ComponentLibrary"), ComponentLibrary.class);
        xs.alias(builDataClass("DataImportService"), DataImportService.class);
        xs.alias(builDataClass("DesktopChannelException"), DesktopChannelException.class);
        xs.alias(builDataClass("DesktopContact"), DesktopContact.class);
        xs.alias(builDataClass("DesktopProfile"), DesktopProfile.class);
        xs.alias(builDataClass("DesktopWebService"), DesktopWebService.class);
        xs.alias(builDataClass("DownloadComponentRequest"), DownloadComponentRequest.class);
        xs.alias(builDataClass("DownloadFileRequest"), DownloadFileRequest.class);
        xs.alias(builDataClass("DownloadService"), DownloadService.class);
        xs.alias(builDataClass("EncryptionParameters"), EncryptionParameters.class);
        xs.alias(builDataClass("FileDownload"), FileDownload.class);
        xs.alias(builDataClass("FileUpload"), FileUpload.class);
        xs.alias(builDataClass("LoginRequest"), LoginRequest.class);
        xs.alias(builDataClass("SaveCredentialsRequest"), SaveCredentialsRequest.class);
        xs.alias(builDataClass("Session"), Session.class);
        xs.alias(builDataClass("SetupBankRequest"), SetupBankRequest.class);
        xs.alias(builDataClass("SetupUserRequest"), SetupUserRequest.class);
        xs.alias(builDataClass("SFTReceiveService"), SFTReceiveService.class);
        xs.alias(builDataClass("SFTSendFileUpload"), SFTSendFileUpload.class);
        xs.alias(builDataClass("SFTSendService"), SFTSendService.class);
        xs.alias(builDataClass("UploadFileResponse"), UploadFileResponse.class);
        xs.alias(builDataClass("UserProfile"), UserProfile.class);
        xs.alias(builDataClass("WebApplication"), WebApplication.class);
        xs.alias(builDataClass("SynchronizeRequest"), SynchronizeRequest.class);
        xs.alias(builDataClass("SynchronizeResponse"), SynchronizeResponse.class);
        xs.alias(builDataClass("GetCredentialsRequest"),GetCredentialsRequest.class);
        xs.alias(builDataClass("TokenRegistrationRequest"), TokenRegistrationRequest.class);
        xs.alias(builDataClass("TokenRegistrationResponse"), TokenRegistrationResponse.class);
        xs.alias(builDataClass("TokenRegistrationConfirmationRequest"),TokenRegistrationConfirmationRequest.class);

        // ProxySettings and HttpRequest live in this http package, so they use the other prefix.
        xs.alias(buildHttpClass("ProxySettings"), ProxySettings.class);
        xs.alias(buildHttpClass("HttpRequest"), HttpRequest.class);
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private HttpDesktopChannelUtils() {
    }

    /**
     * Prefixes the data package; for example "Session" becomes
     * com.obs.channels.desktop.data.Session.
     */
    private static String builDataClass(final String className) {
        return "com.obs.channels.desktop.data." + className;
    }

    /**
     * Same as builDataClass but with the http package as prefix.
     */
    private static String buildHttpClass(final String className) {
        return "com.obs.channels.desktop.http." + className;
    }

}
