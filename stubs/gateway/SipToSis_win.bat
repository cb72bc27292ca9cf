@rem Stand-in for the SIP gateway's Windows start batch (outside code); %1 is the trunk config.
@set JAVAEXEPATH=
%JAVAEXEPATH%java.exe -jar SipToSis.jar %1
