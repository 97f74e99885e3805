voice_001.ogg	voice01	1
chara01.png	chara01	0
old01.png	-	0
