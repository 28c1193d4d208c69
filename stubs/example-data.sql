-- Example data for the SQL Server stand-in (the README's start): a shop, users, zones, desks, products.
INSERT INTO ShopInfo (ShopName, ShopName2, CIF, Address, PostCode, City, Province, Phone, Email, FooterQuotation, Logo)
VALUES ('Casa Demo', 'Restaurante', 'B12345678', 'Calle Mayor 1', '28001', 'Madrid', 'Madrid', '910000000', 'demo@example.com', 'Gracias por su visita', 0x89504E470D0A1A0A0000000D4948445200000028000000100802000000EBB5AAFA000000174944415478DA63601805A360148C8251300A46C140030007900001AF13E3300000000049454E44AE426082);

INSERT INTO Users (UserID, LoginName, FullName, PasswordHash, IsActive) VALUES (1, 'ana', 'Ana', '1234', 1);
INSERT INTO Users (UserID, LoginName, FullName, PasswordHash, IsActive) VALUES (2, 'luis', 'Luis', 'abcd', 1);
INSERT INTO Users (UserID, LoginName, FullName, PasswordHash, IsActive) VALUES (3, 'old', 'Old', 'x', 0);

INSERT INTO Zona (ZonaID, ZonaName, PriceLevel, Enabled, SortOrder) VALUES (1, 'Sala', 1, 1, 1);
INSERT INTO Zona (ZonaID, ZonaName, PriceLevel, Enabled, SortOrder) VALUES (2, 'Terraza', 2, 1, 2);

INSERT INTO DeskTable (DeskID, ZonaID, ZonaName, DeskNo, Status, Enabled, SortOrder) VALUES (1, 1, 'Sala', 'S1', 0, 1, 1);
INSERT INTO DeskTable (DeskID, ZonaID, ZonaName, DeskNo, Status, Enabled, SortOrder) VALUES (2, 1, 'Sala', 'S2', 0, 1, 2);
INSERT INTO DeskTable (DeskID, ZonaID, ZonaName, DeskNo, Status, Enabled, SortOrder) VALUES (3, 2, 'Terraza', 'T1', 0, 1, 1);
INSERT INTO DeskTable (DeskID, ZonaID, ZonaName, DeskNo, Status, Enabled, SortOrder) VALUES (4, 2, 'Terraza', 'T2', 0, 1, 2);

INSERT INTO Articuloclase (ClaseID, ClaseName, Activo, Orden) VALUES (1, 'Bebidas', 1, 1);
INSERT INTO Articuloclase (ClaseID, ClaseName, Activo, Orden) VALUES (2, 'Platos', 1, 2);
INSERT INTO Articuloclase (ClaseID, ClaseName, Activo, Orden) VALUES (3, 'Menus', 1, 3);

INSERT INTO PrintGroup (PrintGroupID, GroupName) VALUES (1, 'Cocina');
INSERT INTO PrintGroup (PrintGroupID, GroupName) VALUES (2, 'Barra');
INSERT INTO PrintGroupPrinter (PrintGroupID, PrinterName, Copies, PaperType, PrintMode) VALUES (1, 'COCINA-1', 1, 80, 1);

INSERT INTO Articulo (ProductID, UserCode, ProductName, Name2, UnitPrice, UnitPrice2, Tax, CategoryID, Image, PrintGroupID, RequireRemark, IsCombo)
VALUES (1, '10', 'Agua', 'Water', 1.50, 2.00, 10, 1, NULL, 2, 0, 0);
INSERT INTO Articulo (ProductID, UserCode, ProductName, Name2, UnitPrice, UnitPrice2, Tax, CategoryID, Image, PrintGroupID, RequireRemark, IsCombo)
VALUES (2, '2', 'Cerveza', 'Beer', 2.50, 0, 21, 1, NULL, 2, 0, 0);
INSERT INTO Articulo (ProductID, UserCode, ProductName, Name2, UnitPrice, UnitPrice2, Tax, CategoryID, Image, PrintGroupID, RequireRemark, IsCombo)
VALUES (3, '20', 'Paella', 'Rice', 12.00, 14.00, 10, 2, 0x89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000164944415478DA637856A744126218D530AA61F86A00001A1A86102A7F2F5A0000000049454E44AE426082, 1, 0, 0);
INSERT INTO Articulo (ProductID, UserCode, ProductName, Name2, UnitPrice, UnitPrice2, Tax, CategoryID, Image, PrintGroupID, RequireRemark, IsCombo)
VALUES (4, '21', 'Filete', 'Steak', 15.00, 0, 10, 2, NULL, 1, 1, 0);
INSERT INTO Articulo (ProductID, UserCode, ProductName, Name2, UnitPrice, UnitPrice2, Tax, CategoryID, Image, PrintGroupID, RequireRemark, IsCombo)
VALUES (5, 'VAR', 'Varios', 'Misc', 0, 0, 10, 2, NULL, 1, 0, 0);
INSERT INTO Articulo (ProductID, UserCode, ProductName, Name2, UnitPrice, UnitPrice2, Tax, CategoryID, Image, PrintGroupID, RequireRemark, IsCombo)
VALUES (6, '30', 'Menu del dia', 'Daily menu', 11.00, 13.00, 10, 3, NULL, 1, 0, 1);

INSERT INTO ComboGroup (ID, ComboProductID, GroupName, MinSelect, MaxSelect, SortNo, Enabled) VALUES (1, 6, 'Primero', 1, 1, 1, 1);
INSERT INTO ComboGroup (ID, ComboProductID, GroupName, MinSelect, MaxSelect, SortNo, Enabled) VALUES (2, 6, 'Bebida', 1, 2, 2, 1);
INSERT INTO ComboItem (ID, ComboGroupID, ProductID, ExtraPrice, SortNo, Enabled) VALUES (1, 1, 3, 0, 1, 1);
INSERT INTO ComboItem (ID, ComboGroupID, ProductID, ExtraPrice, SortNo, Enabled) VALUES (2, 1, 4, 2.00, 2, 1);
INSERT INTO ComboItem (ID, ComboGroupID, ProductID, ExtraPrice, SortNo, Enabled) VALUES (3, 2, 1, 0, 1, 1);
INSERT INTO ComboItem (ID, ComboGroupID, ProductID, ExtraPrice, SortNo, Enabled) VALUES (4, 2, 2, 0.50, 2, 1);

INSERT INTO CondimentCategory (CategoryID, Name, Sort) VALUES (1, 'Punto', 1);
INSERT INTO CondimentCategory (CategoryID, Name, Sort) VALUES (2, 'Extra', 2);
INSERT INTO CondimentItem (ItemID, CategoryID, Name, Amount, Sort) VALUES (1, 1, 'Poco hecho', 0, 1);
INSERT INTO CondimentItem (ItemID, CategoryID, Name, Amount, Sort) VALUES (2, 1, 'Muy hecho', 0, 2);
INSERT INTO CondimentItem (ItemID, CategoryID, Name, Amount, Sort) VALUES (3, 2, 'Queso', 1.50, 1);
