@echo off
rem Stops trunk stsTrunkName of Windows user osUserBasestsTrunkNum.
taskkill /T /F /FI "USERNAME eq osUserBasestsTrunkNum" /im "Skype.exe"
taskkill /T /F /FI "USERNAME eq osUserBasestsTrunkNum" /im "java.exe"
call stsPathstsTrunkStopCmd stsTrunkName
