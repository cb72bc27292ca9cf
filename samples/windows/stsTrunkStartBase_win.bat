@echo off
rem Starts trunk stsTrunkName for Skype user skypeUser as Windows user osUserBasestsTrunkNum.
call stsPathstsTrunkStopCmd
stsEndTask.exe sleep 12
%SystemRoot%\system32\runas.exe /savecred /user:osUserBasestsTrunkNum "stsPathstsTrunkStartCmd stsTrunkName skypeUser"
