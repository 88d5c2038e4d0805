[playlist]
NumberOfEntries=1
File1=https://content.farm.test/media/radio.mp3
Title1=Farm Radio
Length1=-1
Version=2
