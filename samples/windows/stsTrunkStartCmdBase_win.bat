@echo off
rem Run by a trunk's start batch as the trunk's user: starts Skype, then the gateway. %1 is the trunk name.
skypeExeDrive
cd skypeExePath
skypeStartCmd
cd /D stsPath.
SipToSis_win.bat %1.cfg
